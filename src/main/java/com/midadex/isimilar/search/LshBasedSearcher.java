/*
 * Turns image feature vectors into hashed word keys with p-stable LSH, then scores indexed images
 * by how many of those keys they share with the query. feat2Key prefilters the features and hashes
 * each vector into one key per hash table. Each key is the MD5 digest of the table index followed
 * by the table's hash integers, and a HashSet drops duplicates. findSimilars looks up each key in
 * the inverted index and hands the resulting image enum to the collector under this field.
 * VWBasedMeasure merges those enums and counts, for each image, how many query keys list it. It
 * keeps the highest counts, using the per-image key counts from the word-count reader to skip
 * images with no recorded count.
 */
package com.midadex.isimilar.search;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.admin.Configurations;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.feature.ImVectorFeature;
import com.midadex.isimilar.index.ImEnum;
import com.midadex.isimilar.index.ImFreqEnum;
import com.midadex.isimilar.index.Indexes;
import com.midadex.isimilar.index.InvertedReader;
import com.midadex.isimilar.index.Key;
import com.midadex.isimilar.index.LshBasedIndexer;
import com.midadex.isimilar.index.WordCountReader;
import com.midadex.isimilar.index.WordKey;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.lsh.hash.pstable.LSHConfig;
import com.midadex.isimilar.lsh.hash.pstable.PstableHashResult;
import com.midadex.isimilar.lsh.hash.pstable.PstableLSHKeeper;
import com.midadex.isimilar.similarity.Vector;
import com.midadex.isimilar.util.ByteArray;
import com.midadex.isimilar.util.BytesUtil;
import com.midadex.isimilar.util.PrimitiveArrayUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class LshBasedSearcher extends UnitSearcher {

  private static final Logger LOG = Logger.getLogger(LshBasedSearcher.class);

  /**
   * One MD5 instance per thread, because a MessageDigest holds running state between update calls;
   * digest() resets it after each key.
   */
  private static final ThreadLocal<MessageDigest> MESSAGE_DIGEST = new ThreadLocal<MessageDigest>() {
    @Override
    protected MessageDigest initialValue() {
      try {
        return MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException e) {
        return null;
      }
    }
  };

  private final InvertedReader invertedReader;

  /**
   * Name of the LSH parameter file read in the constructor; compatibleWith compares it so only
   * indexes hashed with the same parameters are combined.
   */
  private final String dictFileName;

  private final WordCountReader wordCountReader;

  private final PstableLSHKeeper lshKeeper;

  /**
   * Opens the field's inverted lists and per-image key counts from the field name plus the
   * ".inverted" and ".wcnt" suffixes, then builds the hash keeper from the LSH config stream.
   */
  public LshBasedSearcher(String field, Directory dir, Config conf) throws SimilarException, IOException {
    super(field, conf);
    this.dictFileName = Indexes.getDictFileName(conf);

    invertedReader = new InvertedReader(dir, field + ".inverted");
    wordCountReader = new WordCountReader(dir, field + ".wcnt");

    LSHConfig lshConfig = new LSHConfig();
    InputStream in = Configurations.openStream(dictFileName);
    lshConfig.read(in);
    in.close();

    lshKeeper = new PstableLSHKeeper(lshConfig);

    LOG.info("init LshBasedSearcher OK");
  }

  @Override
  public void close() throws IOException {
    invertedReader.close();
    wordCountReader.close();
  }

  /**
   * The score is the raw shared-key count as a float, so an image sharing 3 query keys scores 3.0.
   */
  private float coocurancy2Similarity(int coocurancy, int maxCoocurancy) {
    return coocurancy;
  }

  @Override
  public boolean compatibleWith(Searchable searcher) {
    if (super.compatibleWith(searcher)) {
      return ((LshBasedSearcher) searcher).dictFileName.equals(dictFileName);
    }
    return false;
  }

  @Override
  protected void findSimilars(FieldQuery query, Collector collector, int count) throws SimilarException, IOException {
    // Each query key must be a WordKey; every key yields one inverted-list enum, and all of them
    // are collected under this searcher's field.
    Collection<Key> keys = query.getKeys();
    for (Key key : keys) {
      ByteArray wordBytes = new ByteArray(((WordKey) key).wordId());
      ImEnum ferqEnum = invertedReader.wordImages(wordBytes.getData());
      collector.collect(field(), ferqEnum);
    }
  }

  @Override
  protected SimilarityMeasure getSimilarityMeasure() {
    return new VWBasedMeasure();
  }

  private class VWBasedMeasure implements SimilarityMeasure {

    /**
     * Enums collected for this field, one per query key; filled by set, so set must run before
     * topSimilars.
     */
    private List<ImEnum> imEnums;

    /**
     * Number of query keys that produced an enum.
     */
    private int queryWordSize;

    @Override
    public void set(Query query, Collector collector) {
      imEnums = collector.retrieve(field());
      queryWordSize = imEnums.size();
      System.out.println("Query word count = " + queryWordSize);
    }

    @Override
    public TopSimilars topSimilars(int count) {
      ImFreqEnum[] enums = new ImFreqEnum[imEnums.size()];
      int i = 0;
      for (ImEnum imEnum : imEnums) {
        enums[i++] = (ImFreqEnum) imEnum;
      }

      TreeSet<SimilarImage> results = new TreeSet<SimilarImage>();
      // The loop treats a run of equal consecutive ids as one image, with the run length as its
      // co-occurrence, so it relies on the merged enum yielding each image's entries together.
      ImFreqEnum imFreqEnum = InvertedReader.createImFreqEnum(enums);
      long currImage = -1;
      int coocurancy = 1;
      int imageCount = 0;
      boolean more = true;
      while (more) { // 末尾多走一轮 (id = -1)，最后一幅图像也计入结果
        more = imFreqEnum.next();
        long id = more ? imFreqEnum.id() : -1;
        if (id != currImage) {
          // The first id only opens a run. If the merged enum is empty, id stays -1, the else
          // branch runs once, and the method returns zero images.
          if (currImage == -1) {
            currImage = id;
            continue;
          }

          // An image with no positive key count gets a warning and no score, but it is still
          // counted in imageCount.
          int imageKeyCount = wordCountReader.getKeyCount(currImage);
          if (imageKeyCount > 0) {
            float similarity = coocurancy2Similarity(coocurancy, queryWordSize + imageKeyCount - coocurancy);
            // Example with count 2 and results {A:5, B:3}: C with 4 beats the last entry B:3, so
            // B's object is polled, rewritten as C:4 and re-added. It must be removed before its
            // fields change, because they decide its place in the TreeSet.
            if (results.size() < count) {
              results.add(new SimilarImage(currImage, similarity));
            } else if (Float.compare(results.last().getSimilarity(), similarity) < 0) {
              SimilarImage tmp = results.pollLast();
              tmp.imageId = currImage;
              tmp.similarity = similarity;
              results.add(tmp);
            }
          } else {
            LOG.warn("Image word count not found, image = " + currImage);
          }
          imageCount++;
          currImage = id;
          coocurancy = 1;
        } else {
          coocurancy++;
        }
      }

      return new TopSimilars(imageCount, toArray(results, count));
    }

    /**
     * Copies at most maxSize entries in the collection's iteration order, which for the TreeSet is
     * highest similarity first.
     */
    private SimilarImage[] toArray(Collection<SimilarImage> input, int maxSize) {
      int resutSize = Math.min(maxSize, input.size());
      SimilarImage[] results = new SimilarImage[resutSize];
      int i = 0;
      for (SimilarImage similarImage : input) {
        results[i] = similarImage;
        i++;
        if (i == resutSize) {
          break;
        }
      }

      return results;
    }

  }

  @Override
  public Collection<Key> feat2Key(List<ImFeature> feats) {
    Vector.VectorBuffer vector = new Vector.VectorBuffer();
    Collection<WordKey> keys = new HashSet<WordKey>();
    double thresh = 100.0d;
    for (ImFeature imFeature : LshBasedIndexer.prefilterFeatures(feats, thresh)) {
      getLshKeys(PrimitiveArrayUtil.toVector(((ImVectorFeature) imFeature).getFeatVector(), vector), keys);
    }
    return (Collection) keys;
  }

  private void getLshKeys(Vector.VectorBuffer v, Collection<WordKey> keys) {
    PstableHashResult rs = lshKeeper.getHashResult(v.getData(), 0, v.dim());
    // A null hash result contributes no keys for this vector.
    if (rs == null) {
      return;
    }

    int[][] hashKeys = rs.keys();
    // Key i comes from hash table i, so the same integers in different tables still give different
    // digests.
    for (int i = 0; i < hashKeys.length; i++) {
      keys.add(new WordKey(getKeyDigest(i, hashKeys[i])));
    }
  }

  /**
   * Hashes the table index and then each key integer in order. The buffer from the first int2Bytes
   * call is refilled in place for every following integer.
   */
  private byte[] getKeyDigest(int bucket, int[] key) {
    MessageDigest md = MESSAGE_DIGEST.get();
    // bucket number
    byte[] buffer = BytesUtil.int2Bytes(bucket);
    md.update(buffer, 0, buffer.length);
    // key
    for (int k : key) {
      BytesUtil.int2Bytes(k, buffer, 0);
      md.update(buffer, 0, buffer.length);
    }
    byte[] digest = md.digest();
    return digest;
  }

}
