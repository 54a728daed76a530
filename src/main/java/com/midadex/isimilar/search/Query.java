/*
 * Base for queries that can be written and read back, and that each resolve to the FieldQuery a
 * given unit searcher should run.
 */
package com.midadex.isimilar.search;

import org.apache.hadoop.io.Writable;

public abstract class Query implements Writable {

  public abstract FieldQuery rewrite(UnitSearcher unitSearcher);

}
