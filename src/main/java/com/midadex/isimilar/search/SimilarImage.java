/*
 * Pairs an image id with a similarity score. It is written as a long followed by a float. Ordering
 * puts higher similarity first, and for equal scores the higher id first, so a TreeSet's first
 * element is the best match.
 */
package com.midadex.isimilar.search;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public class SimilarImage implements Writable, Comparable<SimilarImage> {

  /**
   * Package-visible fields so callers in this package can rewrite a result after removing it from
   * a sorted set.
   */
  long imageId;
  float similarity;

  public SimilarImage(long imageId, float similarity) {
    this.imageId = imageId;
    this.similarity = similarity;
  }

  /**
   * No-argument constructor for building an instance before readFields fills it.
   */
  SimilarImage() { }

  public long getImageId() {
    return imageId;
  }

  public float getSimilarity() {
    return similarity;
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    imageId = in.readLong();
    similarity = in.readFloat();
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeLong(imageId);
    out.writeFloat(similarity);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (int) (imageId ^ (imageId >>> 32));
    result = prime * result + Float.floatToIntBits(similarity);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (getClass() != obj.getClass()) {
      return false;
    }
    SimilarImage other = (SimilarImage) obj;
    if (imageId == other.imageId
        && Float.floatToIntBits(similarity) == Float.floatToIntBits(other.similarity)) {
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    return sb.append(String.format("%d-%f", imageId, similarity)).toString();
  }

  @Override
  public int compareTo(SimilarImage o) {
    // Example: (id 1, 0.9) against (id 2, 0.5) gives Float.compare(0.5, 0.9) = -1, so the 0.9
    // image sorts first. With equal scores, ids 7 and 3 give -1, so id 7 comes first.
    int i = Float.compare(o.similarity, this.similarity);
    return (i == 0) ? compareImage(this.imageId, o.imageId) : i;
  }

  private static int compareImage(long imageId1, long imageId2) {
    return imageId1 > imageId2 ? -1 : (imageId1 == imageId2 ? 0 : 1);
  }
}
