package com.midadex.isimilar.search;

import com.midadex.isimilar.SimilarException;

import java.io.Closeable;
import java.io.IOException;

/**
 * A searcher to search the top similar images from the index directory.
 */
public interface ImageSearcher extends Closeable {
	/**
	 * Search the index direcotry with the given query. And return specified
	 * similar images's id and their score.
	 * <p>
	 * <strong>NOTE:</strong> Depends on the different implements, this method
	 * may by thread-safe or not. This method should be thread-safe, if it is
	 * not, it should be noted.
	 * 
	 * @param query
	 *            Query which will be used to search direcotry
	 * @param count
	 *            The max similars images that will be get
	 * @return The similars, if the real similars are not enough, the actual
	 *         similar count are less than the given count.
	 * @throws SimilarException
	 * @throws IOException
	 */
	TopSimilars findSimilars(Query query, int count) throws SimilarException,
			IOException;
}
