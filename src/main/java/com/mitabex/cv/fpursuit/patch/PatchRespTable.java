package com.mitabex.cv.fpursuit.patch;

/**
 * The responses that feature patch get from each sample image.
 */
public class PatchRespTable {
    public final static double EMPTY_FLAG = 65535;
    public static int patches = 1000;
    public static int images = 2000;
    // The responses that feature with handle i get from image j
    public static double[][] resps = new double[patches][images];
    
    static {
        for (int i = 0; i < patches; i++) {
            for (int j = 0; j < images; j++) {
                resps[i][j] = EMPTY_FLAG;
            }
        }
    }
    
    
    public static void put(int particleID, int imageID, double resp) {
        resps[particleID][imageID] = resp;
    }
    
    public static double get(int particleID, int imageID) {
        return resps[particleID][imageID];
    }
}
