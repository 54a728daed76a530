/*
 * Combines several IndexSearchers and accepts only those compatible with a deputy, which is the
 * first searcher present. Before the query is passed to MultiSearcher's search, the deputy
 * rewrites it. If the deputy is removed, it is cleared and picked again lazily from the remaining
 * searchers.
 */
package com.midadex.isimilar.search;

import com.midadex.isimilar.SimilarException;

import java.io.IOException;
import java.util.Iterator;

public class MultiIndexSearcher extends MultiSearcher {

  private IndexSearcher deputy = null;

  public MultiIndexSearcher() {
    super();
  }

  public MultiIndexSearcher(IndexSearcher[] searchers) {
    super(searchers);
    // The first array element becomes the deputy; an empty array fails here with an index error.
    deputy = searchers[0];
  }

  @Override
  public void addSearcher(ImageSearcher searcher) {
    if (!(searcher instanceof IndexSearcher)) {
      throw new IllegalArgumentException("Not an indexSearcher instance");
    }

    // Compatibility is checked before adding, so an incompatible searcher never joins the set.
    check((IndexSearcher) searcher);
    super.addSearcher(searcher);
  }

  private void check(IndexSearcher searcher) {
    IndexSearcher innerSearcher = getDeputySearcher();
    if (innerSearcher != null) {
      if (!searcher.compatibleWith(innerSearcher)) {
        throw new IllegalArgumentException("IndexSearcher imcompatible");
      }
    }
  }

  private IndexSearcher getDeputySearcher() {
    // Lazily chooses the first searcher in iteration order once the previous deputy is gone.
    if (deputy == null && searchers.size() > 0) {
      Iterator iterator = searchers.iterator();
      if (iterator.hasNext()) {
        ImageSearcher innerSearcher = (ImageSearcher) iterator.next();
        deputy = (IndexSearcher) innerSearcher;
      }
    }
    return deputy;
  }

  @Override
  public void removeSearcher(ImageSearcher searcher) {
    super.removeSearcher(searcher);
    if (searcher == deputy) {
      deputy = null;
    }
  }

  @Override
  public TopSimilars findSimilars(Query query, int count) throws SimilarException, IOException {
    // With no searchers it returns the shared empty result instead of searching.
    IndexSearcher innerSearcher = getDeputySearcher();
    return (innerSearcher == null) ? TopSimilars.EMPTY_TOP_IMAGES : super.findSimilars(innerSearcher.rewrite(query),
        count);
  }
}
