/*
 * A measure is first bound to the query and the collected enums by set; topSimilars then ranks at
 * most count images from them.
 */
package com.midadex.isimilar.search;

public interface SimilarityMeasure {
  void set(Query query, Collector collector);

  TopSimilars topSimilars(int count);
}
