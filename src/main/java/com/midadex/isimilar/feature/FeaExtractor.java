package com.midadex.isimilar.feature;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.Image;

import java.util.List;

/**
 * Extracts the features of one type from an image.
 */
public interface FeaExtractor {

    List<ImFeature> extract(Image image);

    FeatureType getFeatureType();

    void init(Config conf);
}
