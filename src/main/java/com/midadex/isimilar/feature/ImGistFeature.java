/*
 * Holds a gist feature as an array of shorts and serializes it for Hadoop as an int length
 * followed by each value. The no-arg constructor leaves the array null until readFields or
 * setGistFea supplies one. getFeatVector returns the stored array directly, not a copy.
 */
package com.midadex.isimilar.feature;

import com.midadex.isimilar.io.ClassHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ImGistFeature extends ImVectorFeature {

    private short[] gistFea = null;

    static {
        // Registers this class's short alias with ClassHelper once, at class initialization.
        ClassHelper.setAlias(ImGistFeature.class, "is.feat.gist");
    }

    public ImGistFeature(short[] gistFea) {
        this.gistFea = gistFea;
    }

    public ImGistFeature() {
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        int len = in.readInt();
        // Keeps the current array when the length read matches, so reading into the same object
        // again avoids a new allocation.
        if (gistFea == null || gistFea.length != len) {
            gistFea = new short[len];
        }
        for (int i = 0; i < len; i++) {
            gistFea[i] = (short) in.readShort();
        }
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // Length first, then each short, in the order readFields reads them back.
        out.writeInt(gistFea.length);
        for (short tmp: gistFea)
            out.writeShort(tmp);

    }

    public short[] getGistFea() {
        return gistFea;
    }

    public void setGistFea(short[] gist) {
        gistFea = gist;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(super.toString());
        buf.append('\n');
        // Lists the values after the parent's text, each followed by a space.
        for (short tmp: gistFea) {
            buf.append(tmp);
            buf.append(' ');
        }
        return buf.toString();
    }

    @Override
    public Object getFeatVector() {
        return gistFea;
    }

    @Override
    public FeatureType featType() {
        return FeatureType.GIST;
    }

}
