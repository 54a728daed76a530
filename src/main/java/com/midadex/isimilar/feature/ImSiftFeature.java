/*
 * Holds one SIFT key point: its position and its descriptor vector, which is also returned as the
 * feature vector for the SIFT type. It writes x, y, the descriptor length, then each double. For a
 * 128-value descriptor that is 4+4+4+1024 = 1036 bytes.
 */
package com.midadex.isimilar.feature;

import com.midadex.isimilar.io.ClassHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A SIFT key point: its position in the image and its 128-d descriptor
 */
public class ImSiftFeature extends ImVectorFeature implements Coordinate {

    static {
        // Registers a short alias for this class with ClassHelper. The alias is set when the class
        // loads, before any instance exists.
        ClassHelper.setAlias(ImSiftFeature.class, "is.feat.sift");
    }

    private int x;

    private int y;

    private double[] feaDesc;

    public ImSiftFeature() {
    }

    @Override
    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    @Override
    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public double[] getFeaDesc() {
        return feaDesc;
    }

    public void setFeaDesc(double[] feaDesc) {
        this.feaDesc = feaDesc;
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        x = in.readInt();
        y = in.readInt();
        int len = in.readInt();
        // The existing array is reused when the length matches, so reading many records into one
        // object allocates once. An array obtained earlier from getFeaDesc is overwritten by the
        // next read.
        if (feaDesc == null || feaDesc.length != len) {
            feaDesc = new double[len];
        }
        for (int i = 0; i < len; i++) {
            feaDesc[i] = in.readDouble();
        }
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(feaDesc.length);
        for (double tmp: feaDesc) {
            out.writeDouble(tmp);
        }
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(super.toString());
        buf.append('\n');
        buf.append(x).append(',').append(y).append(':');
        for (double tmp: feaDesc) {
            buf.append(' ');
            buf.append(tmp);
        }
        return buf.toString();
    }

    @Override
    public Object getFeatVector() {
        // Returns the descriptor array itself, so changes through either reference affect the
        // other.
        return feaDesc;
    }

    @Override
    public FeatureType featType() {
        return FeatureType.SIFT;
    }
}
