/*
 * Holds a color feature as an array of shorts and serializes it for Hadoop as an int length
 * followed by each value. The no-arg constructor leaves the array null until readFields or
 * setColorFea fills it. getFeatVector hands out the stored array itself, so changes made through
 * it change this feature.
 */
package com.midadex.isimilar.feature;

import com.midadex.isimilar.io.ClassHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ImColorFeature extends ImVectorFeature {

    static {
        // Runs once, when the class is first initialized, to register a short alias with
        // ClassHelper.
        ClassHelper.setAlias(ImColorFeature.class, "is.feat.color");
    }

    private short[] colorFea;

    public ImColorFeature(short[] feat) {
        this.colorFea = feat;
    }

    public ImColorFeature() {
    }

    public short[] getColorFea() {
        return colorFea;
    }

    public void setColorFea(short[] colorFea) {
        this.colorFea = colorFea;
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        int len = in.readInt();
        // The existing array is reused when its length matches the stored length; otherwise a new
        // one is allocated.
        if (colorFea == null || colorFea.length != len) {
            colorFea = new short[len];
        }
        for (int i = 0; i < len; i++) {
            colorFea[i] = in.readShort();
        }
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // Writes exactly the layout readFields expects: the length first, then one short per
        // value.
        out.writeInt(colorFea.length);
        for (short tmp: colorFea) {
            out.writeShort(tmp);
        }
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(super.toString());
        buf.append('\n');
        // Values follow the parent's text on a new line, each separated by a space.
        for (short tmp: colorFea) {
            buf.append(tmp);
            buf.append(' ');
        }
        return buf.toString();
    }

    @Override
    public Object getFeatVector() {
        return this.colorFea;
    }

    @Override
    public FeatureType featType() {
        return FeatureType.COLOR;
    }

}
