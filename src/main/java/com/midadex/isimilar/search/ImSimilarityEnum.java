package com.midadex.isimilar.search;

import com.midadex.isimilar.index.ImEnum;

public interface ImSimilarityEnum extends ImEnum {
	/**
	 * Get the similarity of current id.
	 * 
	 * @return similarity
	 */
	float similarity();
	
	SimilarImage getSimilarImage();
}
