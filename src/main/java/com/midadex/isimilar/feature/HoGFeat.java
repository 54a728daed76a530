/*
 * Binds the name "hog" to the HoG extractor and feature classes.
 */
package com.midadex.isimilar.feature;

class HoGFeat extends FeatureType {
    static final String NAME = "hog";

    HoGFeat() {
        super(NAME, HoGFeaExtractor.class, ImHoGFeature.class);
    }
}
