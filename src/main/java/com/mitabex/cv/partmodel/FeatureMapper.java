/*
 * Declares a lookup that yields a feature map for a named image.
 */
package com.mitabex.cv.partmodel;

public interface FeatureMapper {
	public FeatureMap getFeatureMap(String imageName);
}
