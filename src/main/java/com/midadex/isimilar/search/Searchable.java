/*
 * Searchers that can rewrite a query, push their matches into a Collector, and report whether they
 * can be combined with another searcher.
 */
package com.midadex.isimilar.search;

import com.midadex.isimilar.SimilarException;

import java.io.IOException;

public interface Searchable extends ImageSearcher {
  Query rewrite(Query query) throws SimilarException;

  void findSimilars(Query query, Collector collector, int count) throws SimilarException, IOException;

  boolean compatibleWith(Searchable searcher);
}
