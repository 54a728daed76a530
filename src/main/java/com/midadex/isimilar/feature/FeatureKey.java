/*
 * Orders feature records first by feature type id and then by image id. It writes itself as a
 * 2-byte short followed by an 8-byte long, 10 bytes in all. readFields reads them back in that
 * order.
 */
package com.midadex.isimilar.feature;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.WritableComparable;

/**
 * Key of a feature record: the feature type's id and the image's id. Sorts by type, then image.
 */
public class FeatureKey implements WritableComparable<FeatureKey> {

    private short featType;

    private long imageId;

    public FeatureKey() {
    }

    public FeatureKey(short featType, long imageId) {
        this.featType = featType;
        this.imageId = imageId;
    }

    public short featType() {
        return featType;
    }

    public long imageId() {
        return imageId;
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        featType = in.readShort();
        imageId = in.readLong();
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeShort(featType);
        out.writeLong(imageId);
    }

    @Override
    public int compareTo(FeatureKey o) {
        if (featType != o.featType) {
            // Comparing instead of subtracting keeps long ids ordered correctly even when their
            // difference is beyond int range. For example, (1, 9) sorts before (2, 0).
            return featType < o.featType ? -1 : 1;
        }
        return imageId < o.imageId ? -1 : (imageId == o.imageId ? 0 : 1);
    }

    @Override
    public int hashCode() {
        // The two halves of the long are XORed into one int. For type 2 and image 5, this gives
        // 31*2 + 5 = 67.
        return 31 * featType + (int) (imageId ^ (imageId >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FeatureKey)) {
            return false;
        }
        FeatureKey other = (FeatureKey) obj;
        return featType == other.featType && imageId == other.imageId;
    }

    @Override
    public String toString() {
        return featType + ":" + imageId;
    }
}
