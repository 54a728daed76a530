package com.midadex.isimilar.admin;

import com.midadex.isimilar.TagGroup;

import java.io.IOException;
import java.util.List;

public interface InternalProfiler extends SimilarProfiler {
	/**
	 * 
	 * @param tagGroup
	 * @return null if tagGroup is not exist
	 */
	TagGroup.Descriptor tagGroupDescriptor(String tagGroup) throws IOException;

	List<String> getTagNames(TagGroup group) throws IOException;
}
