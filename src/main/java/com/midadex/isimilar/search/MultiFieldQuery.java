/*
 * Holds one FieldQuery per field name; rewrite picks the one matching a unit searcher's feature
 * type name. Serialization writes the entry count followed by each FieldQuery, and readFields
 * rebuilds the map from each query's own field.
 */
package com.midadex.isimilar.search;

import com.midadex.isimilar.io.ClassHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MultiFieldQuery extends Query {
  static {
    // Registers a short alias for this class with ClassHelper.
    ClassHelper.setAlias(MultiFieldQuery.class, "is.search.MultiFieldQuery");
  }

  private HashMap<String, FieldQuery> keyQueries;

  public MultiFieldQuery() {
    this(5);
  }

  public MultiFieldQuery(int size) {
    // Sizes the map so size entries fit under the 0.75 load factor; the default of 5 gives an
    // initial capacity of 6.
    this.keyQueries = new HashMap<String, FieldQuery>((int) (size / 0.75f));
  }

  @Override
  public FieldQuery rewrite(UnitSearcher unitSearcher) {
    // Returns null when no query was added for the searcher's feature type.
    return keyQueries.get(unitSearcher.getFeatureType().name());
  }

  public void addQuery(FieldQuery keyQuery) {
    // A second query for the same field replaces the first.
    keyQueries.put(keyQuery.getField(), keyQuery);
  }

  public FieldQuery getQuery(String featureType) {
    return keyQueries.get(featureType);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    // Entries are added to the existing map without clearing it first.
    int size = in.readInt();
    for (int i = 0; i < size; i++) {
      FieldQuery keyQuery = new FieldQuery();
      keyQuery.readFields(in);
      keyQueries.put(keyQuery.getField(), keyQuery);
    }
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeInt(keyQueries.size());
    for (Map.Entry<String, FieldQuery> entry : keyQueries.entrySet()) {
      entry.getValue().write(out);
    }
  }

}
