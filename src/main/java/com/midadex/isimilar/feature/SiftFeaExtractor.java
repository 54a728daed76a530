/*
 * Extracts SIFT keypoints through a native library loaded when the class is initialized.
 * extractImage passes the file name to the native extract0, which returns one struct per keypoint
 * with its position and descriptor, and turns each into an ImSiftFeature. A null array from native
 * code gives a null result, not an empty list.
 */
package com.midadex.isimilar.feature;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.Image;

import java.util.ArrayList;
import java.util.List;

public class SiftFeaExtractor extends ExtractorBase {

    static {
        // Loads the native "sift" library once; if it cannot be found, class initialization fails
        // with UnsatisfiedLinkError.
        System.loadLibrary("sift");
    }

    public SiftFeaExtractor() {
        super(400);
    }

    private native WrapStruct[] extract0(String fileName);

    /**
     * Plain holder filled in by native code: keypoint coordinates and its descriptor values.
     */
    static class WrapStruct {
        public double x;
        public double y;
        public double[] feaDesc;
    }

    @Override
    public FeatureType getFeatureType() {
        return FeatureType.SIFT;
    }

    @Override
    protected List<ImFeature> extractImage(final Image image, final String fileName) {
        WrapStruct[] data = extract0(fileName);
        if (data == null) {
            return null;
        }
        List<ImFeature> res = new ArrayList<ImFeature>(data.length);
        for (WrapStruct d: data) {
            ImSiftFeature fea = new ImSiftFeature();
            // Coordinates are truncated toward zero when cast, so 12.7 becomes 12.
            fea.setX((int) d.x);
            fea.setY((int) d.y);
            // The descriptor array from native code is passed on as is.
            fea.setFeaDesc(d.feaDesc);
            res.add(fea);
        }
        return res;
    }

    @Override
    public void init(Config conf) {
    }
}
