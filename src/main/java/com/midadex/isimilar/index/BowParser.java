package com.midadex.isimilar.index;

import com.midadex.isimilar.feature.ImFeature;

import java.util.List;

public interface BowParser {
	
	/**
	 * map image features to visual word occurrences
	 * @param feats the image features
	 * @return the occurrences of the visual words found for the features
	 */
	public List<WordOccurence> getWordOccurence(List<ImFeature> feats);
	
	public void close();
}
