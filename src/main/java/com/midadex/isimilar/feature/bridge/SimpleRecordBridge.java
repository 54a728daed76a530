package com.midadex.isimilar.feature.bridge;

import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.feature.ImVectorFeature;
import com.midadex.isimilar.similarity.Point;

/**
 * Wraps the feature vector of an {@link ImVectorFeature} in a SimpleRecord.
 */
public class SimpleRecordBridge implements FeatBridge {

	@Override
	public Point toPoint(long imageId, ImFeature feat) {
		return new SimpleRecord(imageId, ((ImVectorFeature) feat).getFeatVector());
	}

}
