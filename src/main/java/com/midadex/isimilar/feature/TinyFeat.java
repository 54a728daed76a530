/*
 * Binds the name "tiny" to the tiny extractor and feature classes.
 */
package com.midadex.isimilar.feature;

class TinyFeat extends FeatureType {
    static final String NAME = "tiny";

    TinyFeat() {
        super(NAME, TinyFeaExtractor.class, ImTinyFeature.class);
    }
}
