/*
 * Declares anchor setting and fetching feature vectors by region or part offset.
 */
package com.mitabex.cv.partmodel;

public interface FeatureMap {

	public void setAnchor(int x, int y);

	public double[] getFeature(int minX, int minY, int singleX, int singleY);

	public double[] getFeature(PartModel part, int levelDiff, int xToAnchor, int yToAnchor);

}
