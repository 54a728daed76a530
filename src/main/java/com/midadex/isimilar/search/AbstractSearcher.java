package com.midadex.isimilar.search;

import com.midadex.isimilar.SimilarException;

import java.io.IOException;

/**
 * This class implements the template method to find similar image.
 * 
 * <p>
 * Class extends from this class and implements template method
 * {@link #getCollector()} and {@link #getSimilarityMeasure()}, to establish the
 * different behavior to find similars.
 * 
 */
public abstract class AbstractSearcher implements Searchable {
	@Override
	public final TopSimilars findSimilars(Query query, int count)
			throws SimilarException, IOException {
		Collector collector = getCollector();
		collector.ready(query);
		findSimilars(query, collector, count);
		SimilarityMeasure measure = getSimilarityMeasure();
		measure.set(query, collector);
		try {
			return measure.topSimilars(count);
		} finally {
			collector.clearup();
		}
	}

	/**
	 * Retrieve a {@link Collector} to collect the results when search a query.
	 * 
	 * @return Collector, never null
	 */
	protected abstract Collector getCollector();

	/**
	 * Retrieve a {@link SimilarityMeasure} to calculate the similarity between
	 * the query and the images.
	 * 
	 * @return SimilarityMeasure, never null
	 */
	protected abstract SimilarityMeasure getSimilarityMeasure();
}
