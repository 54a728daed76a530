/*
 * Abstract converter from an image, given as String or 3-D short array, into a FeatureMap.
 */
package com.mitabex.cv.fpursuit;

public abstract class FeatureMapper {
	public abstract FeatureMap map(String image);
	public abstract FeatureMap map(short[][][] image);
}
