package com.midadex.isimilar.feature.bridge;

import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.similarity.Point;

/**
 * Converts an image feature into a point used by the similarity search.
 */
public interface FeatBridge {

	/**
	 * 
	 * @param imageId id of the image the feature belongs to
	 * @param feat the feature to convert
	 * @return the point for the feature
	 */
	public Point toPoint(long imageId, ImFeature feat);
}
