/*
 * Sets the contract for extractors, which turn one MyImage into a list of features.
 */
package com.mitabex.cv.feature;

import com.mitabex.cv.utility.MyImage;

import java.util.List;

public abstract class FeatureExtractorBase {
	public abstract List<FeatureBase> extract (MyImage im);
}
