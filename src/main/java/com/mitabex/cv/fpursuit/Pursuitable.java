/*
 * Scores an image, given as a 2-D or 3-D short array, or a precomputed FeatureMap.
 */
package com.mitabex.cv.fpursuit;

public interface Pursuitable {
	public double score(short[][] image);
	public double score(short[][][] image);
	public double score(FeatureMap featureMap);
}
