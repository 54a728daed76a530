/*
 * Registers the "gist" feature type with its extractor and feature class.
 */
package com.midadex.isimilar.feature;

class GistFeat extends FeatureType {
    static final String NAME = "gist";

    GistFeat() {
        super(NAME, GistFeaExtractor.class, ImGistFeature.class);
    }
}
