/*
 * Runs a k-nearest-neighbour search in the metric space stored for this field. feat2Key wraps the
 * first feature vector in a single VectorKey. findSimilars asks the space for up to count points
 * within maxDist and collects them as a distance enum. SimpleMeasure then turns each distance d
 * into the score (maxDist - d) / maxDist.
 */
package com.midadex.isimilar.search;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.feature.ImVectorFeature;
import com.midadex.isimilar.index.ImDistEnum;
import com.midadex.isimilar.index.Key;
import com.midadex.isimilar.index.SimpleIndexer;
import com.midadex.isimilar.index.VectorKey;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.similarity.DistPoint;
import com.midadex.isimilar.similarity.MetricSpace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SimpleSearcher extends UnitSearcher {

  /**
   * Config key for the distance cap, defaulting to 500.0.
   */
  private static final String MAX_DIST_PROP = "isimilar.search.simple.maxdist";

  private Config conf;

  private MetricSpace space;

  private final double maxDist;

  public SimpleSearcher(String field, Directory dir, Config conf) throws SimilarException, IOException {
    super(field, conf);
    String name = field;
    // A field with no stored metric space fails construction with an IOException.
    if (!MetricSpace.exist(name, dir)) {
      throw new IOException(String.format("Metric space %s not exist in %s", name, dir.toString()));
    }
    try {
      space = MetricSpace.open(name, dir, true);
    } catch (SimilarException e) {
      throw new IOException("Open metric space failed when open index table " + name, e);
    }

    this.conf = conf;
    this.maxDist = this.conf.getDouble(MAX_DIST_PROP, 500.0);
  }

  @Override
  public void close() throws IOException {
    space.close();
  }

  private class ImDistEnumImpl implements ImDistEnum {

    private DistPoint[] distPoints;

    /**
     * Starts before the first point, so next must be called before distance or id.
     */
    private int pos = -1;

    public ImDistEnumImpl(DistPoint[] distPoints) {
      this.distPoints = distPoints;
    }

    @Override
    public double distance() {
      return distPoints[pos].getDist();
    }

    @Override
    public long id() {
      // Assumes every point in the space is a SimpleIndexer.VectorRecord.
      return ((SimpleIndexer.VectorRecord) distPoints[pos].getPoint()).getImageId();
    }

    @Override
    public boolean next() {
      pos++;
      if (pos < distPoints.length) {
        return true;
      }
      return false;
    }
  }

  /**
   * Returns the first key in iteration order; an empty collection throws IllegalStateException.
   */
  private Key getKey(Collection<Key> keys) {
    for (Key key : keys) {
      return key;
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean compatibleWith(Searchable searcher) {
    return super.compatibleWith(searcher);
  }

  @Override
  protected void findSimilars(
      FieldQuery query, Collector collector, int count)
      throws SimilarException, IOException {
    Collection<Key> keys = query.getKeys();
    // Exactly one key is required, which matches the single key feat2Key produces.
    if (keys.size() != 1) {
      throw new IllegalArgumentException("more than one feature, maybe the implementation should be changed");
    }
    // The query is wrapped as a record with image id 0 so it can be compared with the stored
    // points.
    DistPoint[] records = space.getKnn(
        new SimpleIndexer.VectorRecord(0, ((VectorKey) getKey(keys)).vector()), count, maxDist);

    ImDistEnum distEnum = new ImDistEnumImpl(records);

    collector.collect(field(), distEnum);
  }

  @Override
  protected SimilarityMeasure getSimilarityMeasure() {
    return new SimpleMeasure();
  }

  private class SimpleMeasure implements SimilarityMeasure {

    private ImDistEnum currEnum;

    @Override
    public void set(Query query, Collector collector) {
      // Only the first enum collected for this field is used.
      currEnum = (ImDistEnum) collector.retrieve(field()).get(0);
    }

    @Override
    public TopSimilars topSimilars(int count) {
      ArrayList<SimilarImage> similarImages = new ArrayList<SimilarImage>();
      int i = 0;
      // Scores fall as distance grows: with maxDist 500, distance 100 gives 0.8 and distance 0
      // gives 1.0. With 2 points and count 3, the loop ends when next fails, leaving i at 2.
      while (currEnum.next() && i++ < count) {
        similarImages.add(new SimilarImage(currEnum.id(),
                (float) ((maxDist - currEnum.distance()) / maxDist)));
      }

      return new TopSimilars(i, similarImages.toArray(new SimilarImage[similarImages.size()]));
    }
  }

  @Override
  public Collection<Key> feat2Key(List<ImFeature> feats) {
    Key[] key = new Key[1];
    // Only the first feature is used; an empty list throws IndexOutOfBoundsException.
    key[0] = new VectorKey(((ImVectorFeature) feats.get(0)).getFeatVector());
    return Arrays.asList(key);
  }

}
