/*
 * Holds a tiny image feature as a byte array and serializes it for Hadoop as an int length
 * followed by each byte. The no-arg constructor leaves the array null until readFields or
 * setTinyFea gives it one. getFeatVector exposes the stored array rather than a copy, so callers
 * share it with this object.
 */
package com.midadex.isimilar.feature;

import com.midadex.isimilar.io.ClassHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Tiny Image Fea
 *
 */
public class ImTinyFeature extends ImVectorFeature {

    static {
        // Registers the short alias with ClassHelper once, on class initialization.
        ClassHelper.setAlias(ImTinyFeature.class, "is.feat.tiny");
    }

    private byte[] tinyFeat;

    public ImTinyFeature(byte[] feat) {
        this.tinyFeat = feat;
    }

    public ImTinyFeature() {
    }

    public byte[] getTinyFeat() {
        return tinyFeat;
    }

    public void setTinyFea(byte[] tinyFea) {
        this.tinyFeat = tinyFea;
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        int len = in.readInt();
        // The current array is kept when its length equals the stored one; otherwise it is
        // replaced by a new array of that length.
        if (tinyFeat == null || tinyFeat.length != len) {
            tinyFeat = new byte[len];
        }
        // The loop bound is the array length, which at this point always equals len.
        for (int i = 0; i < tinyFeat.length; i++) {
            tinyFeat[i] = in.readByte();
        }
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // Writes the length and then the bytes, the layout readFields consumes.
        out.writeInt(tinyFeat.length);
        for (byte tmp: tinyFeat)
            out.writeByte(tmp);
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(super.toString());
        buf.append('\n');
        // Bytes appear as signed values after the parent's text, separated by spaces.
        for (byte tmp: tinyFeat) {
            buf.append(tmp);
            buf.append(' ');
        }
        return buf.toString();
    }

    @Override
    public Object getFeatVector() {
        return tinyFeat;
    }

    @Override
    public FeatureType featType() {
        return FeatureType.TINY;
    }

}
