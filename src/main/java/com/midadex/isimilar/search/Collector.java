package com.midadex.isimilar.search;

import com.midadex.isimilar.index.ImEnum;

import java.util.List;
import java.util.Map;

public interface Collector {
	/**
	 * Use the given query to prepare to collect, this method should be called
	 * once before call {@link #collect(String, ImEnum)} to collect.
	 * 
	 * @param query
	 *            Query from which result should be collect
	 */
	void ready(Query query);

	/**
	 * Add an ImEnum which retrieved from a sub query with the given key.
	 * <p>
	 * After this method is called, you MUST call {@link #clearup} to clear up
	 * the resources.
	 * 
	 * @param key
	 *            The key of which produce this ImEnum
	 * @param imEnum
	 *            An ImEnum, to be collected
	 */
	void collect(String key, ImEnum imEnum);

	/**
	 * Retrieve the image enums that collected with the given key
	 * 
	 * @param key
	 * @return a list of ImEnum that collected by this collector
	 */
	List<ImEnum> retrieve(String key);

	Map<String, List<ImEnum>> retrieveAll();

	/**
	 * Clear up the resources used by this collector
	 */
	void clearup();
}
