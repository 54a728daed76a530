/*
 * A FeatureMap holding an image's pixel lattice with the ID and file name it was loaded under.
 * PursuitableParticle uses the ID as its response-cache key.
 */
package com.mitabex.cv.fpursuit.patch;

import com.mitabex.cv.fpursuit.FeatureMap;

public class PatchMap extends FeatureMap {
    public short[][][] content = null;
    public int imageID;
    String fileName;

    public int getImageID() {
        return imageID;
    }

    public void setImageID(int imageID) {
        this.imageID = imageID;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
