/*
 * Computes an image feature in native code from the file path and wraps the returned bytes as the
 * image's only feature.
 */
package com.midadex.isimilar.feature;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.Image;

import java.util.Arrays;
import java.util.List;

public class TinyFeaExtractor extends ExtractorBase {

    static {
        System.loadLibrary("tiny");
    }

    public TinyFeaExtractor() {
        super(400);
    }

    @Override
    public FeatureType getFeatureType() {
        return FeatureType.TINY;
    }

    private native byte[] extract0(String input);

    @Override
    protected List<ImFeature> extractImage(final Image image, final String fileName) {
        // The decoded Image is unused here; the native routine reads the file itself by its path.
        byte[] feat = extract0(fileName);
        if (feat != null)
            return Arrays.asList(new ImTinyFeature(feat));
        // A null from native code gives null rather than an empty list.
        return null;
    }

    @Override
    public void init(Config conf) {
    }
}
