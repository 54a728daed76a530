/*
 * Binds the name "sift" to the SIFT extractor and feature classes.
 */
package com.midadex.isimilar.feature;

class SiftFeat extends FeatureType {
    static final String NAME = "sift";

    SiftFeat() {
        super(NAME, SiftFeaExtractor.class, ImSiftFeature.class);
    }
}
