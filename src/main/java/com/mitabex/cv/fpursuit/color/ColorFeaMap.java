/*
 * Holds the 125-bin normalized color histogram that ColorFeaMapper computes for one image.
 */
package com.mitabex.cv.fpursuit.color;

import com.mitabex.cv.fpursuit.FeatureMap;

public class ColorFeaMap extends FeatureMap {
    public double[] colorHist=new double[125];
}
