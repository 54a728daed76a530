/*
 * Binds the name "mser" to the MSER extractor class and the MSER feature class.
 */
package com.midadex.isimilar.feature;

import com.midadex.isimilar.feature.mser.ImMserFeature;
import com.midadex.isimilar.feature.mser.MSERExtractor;

class MserFeat extends FeatureType {
    static final String NAME = "mser";

    MserFeat() {
        super(NAME, MSERExtractor.class, ImMserFeature.class);
    }
}
