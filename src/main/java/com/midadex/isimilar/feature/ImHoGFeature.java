/*
 * Holds the orientation histogram that HoGFeaExtractor builds, as one signed byte per bin, and
 * serializes it for Hadoop as an int length followed by each byte. The no-arg constructor leaves
 * hist null until readFields or setHist fills it. getFeatVector returns the stored array itself.
 */
package com.midadex.isimilar.feature;

import com.midadex.isimilar.io.ClassHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ImHoGFeature extends ImVectorFeature {

    private byte[] hist = null;

    static {
        // Registers this class's short alias with ClassHelper when the class is first initialized.
        ClassHelper.setAlias(ImHoGFeature.class, "is.feat.hog");
    }

    public ImHoGFeature(byte[] hist) {
        this.hist = hist;
    }

    public ImHoGFeature() {
    }

    public byte[] getHist() {
        return hist;
    }

    public void setHist(byte[] hist) {
        this.hist = hist;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        builder.append('\n');
        // Bytes print as signed numbers, so a bin value of 153 shows as -103; unlike the other
        // features, the text ends with an extra newline.
        for (int i = 0; i < hist.length; i++) {
            builder.append(hist[i]);
            builder.append(' ');
        }
        builder.append('\n');
        return builder.toString();
    }

    @Override
    public Object getFeatVector() {
        return hist;
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        int len = in.readInt();
        // An array of matching length is reused; otherwise one of the length read is allocated.
        if (hist == null || hist.length != len) {
            hist = new byte[len];
        }
        for (int i = 0; i < len; i++) {
            hist[i] = (byte) in.readByte();
        }
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(hist.length);
        // Each bin is written as one byte after the int length, matching readFields.
        for (byte tmp: hist)
            out.writeByte(tmp);
    }

    @Override
    public FeatureType featType() {
        return FeatureType.HOG;
    }

}
