/*
 * Builds a bucketed index of image patches with RankingHash and dumps buckets of middling size for
 * inspection. main lists the images in a folder and extracts a feature map for each one. It slides
 * an 8 by 8 cell window over the map and hashes each window's feature vector into an int array,
 * which toString turns into a map key. Each key collects PatchRecords, and for every bucket
 * holding 21 to 29 patches, writePatch crops the matching pixel region out of the source image
 * into a file.
 */
package com.mitabex.cv.common;

import com.mitabex.cv.detection.partmodel.FeatureMapExt;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RankingHashTester {

    /**
     * Joins the values with commas and no padding, so {3,1,2} becomes "3,1,2", and an empty array
     * gives an empty key.
     */
    public static String toString(int[] val) {
        String ret = new String();
        for (int i = 0; i < val.length; i++) {
            if (i > 0) ret += ",";
            ret += Integer.toString(val[i]);
        }

        return ret;
    }

    public static void writePatch(int top, int bottom, int left, int right, String imageFile, String toWrite) throws IOException {
        MyImage image = new MyImage();
        image.loadFromFile(new File(imageFile));
        short[][][] unitImage = image.getColorLattice();
        // Bounds are inclusive on both ends, so top 4 and bottom 32 give a crop of 29 rows; the
        // three leading planes are the colour channels.
        short[][][] unitImage2 = new short[3][bottom - top + 1][right - left + 1];

        for (int i = top; i <= bottom; i++) {
            for (int j = left; j <= right; j++) {
                unitImage2[0][i - top][j - left] = unitImage[0][i][j];
                unitImage2[1][i - top][j - left] = unitImage[1][i][j];
                unitImage2[2][i - top][j - left] = unitImage[2][i][j];
            }
        }

        MyImage.writeImage(unitImage2, toWrite);
    }

    public static void main(String[] args) throws IOException {
        ArrayList<String> filenames = new ArrayList<>();
        ArrayList<FeatureMapExt> fea = new ArrayList<>();
        HashMap<String, ArrayList<PatchRecord>> hashTable = new HashMap<>();

        String image_folder = "/Users/sampleuser/Documents/images/trainning/images100";
        DirVistor.listImgFiles(image_folder, filenames);

        int m = 4;
        int K = 500;
        RankingHash hash = new RankingHash(576, m, K);

        for (String filename : filenames) {
            FeatureMapExt feaMap = new FeatureMapExt();
            MyImage image = new MyImage();
            image.loadFromFile(new File(filename));
            feaMap.extractFeaMap(image.getColorLattice());
            fea.add(feaMap);

            int top = 1;
            // Windows span row to row+7 inclusive, so with 20 map rows the last window covers rows
            // 11 to 18 and both the first and last rows are skipped.
            int bottom = feaMap.getFeaMapRows() - 9;
            int left = 1;
            int right = feaMap.getFeaMapCols() - 9;

            for (int row = top; row <= bottom; row++) {
                for (int col = left; col <= right; col++) {
                    double[] feature_i = feaMap.getFeature(row, row + 7, col, col + 7);

                    PatchRecord record = new PatchRecord();
                    record.top = row;
                    record.bottom = row + 7;
                    record.left = col;
                    record.right = col + 7;
                    record.fileName = filename;

                    int[] hashVal = hash.hash(feature_i);
                    String key = toString(hashVal);

                    // The first patch for a key starts a new list, and later patches with the same
                    // key are appended to it.
                    if (hashTable.get(key) == null) {
                        ArrayList<PatchRecord> files = new ArrayList<>();
                        files.add(record);
                        hashTable.put(key, files);
                    } else {
                        hashTable.get(key).add(record);
                    }
                }
            }
        }

        Iterator iter = hashTable.entrySet().iterator();
        int count = 0;

        while (iter.hasNext()) {
            Map.Entry<String, ArrayList<PatchRecord>> entry = (Map.Entry<String, ArrayList<PatchRecord>>) iter.next();
            ArrayList<PatchRecord> patches = entry.getValue();
            // count is increased before the size filter, so the numbers in output file names skip
            // the buckets that are filtered out.
            count++;

            // Keeps only buckets with 21 to 29 patches.
            if (patches.size() <= 20 || patches.size() >= 30) continue;
            int j = 0;

            System.out.printf("\nkey:%s,num:%d", entry.getKey(), entry.getValue().size());
            for (PatchRecord record : patches) {
                System.out.printf("\n%d,%d,%d,%d", record.top, record.bottom, record.left, record.right);

                String toWrite = String.format("/Users/sampleuser/temp/atom/%d-%d.jpg", count, j++);

                // patch coordinates are in feature-map cells; each cell covers 4 pixels
                int picTop = record.top * 4;
                // Multiplying the inclusive cell bound gives the first pixel of the last cell, so
                // a window with cells 1 to 8 is cropped as pixels 4 to 32.
                int picBottom = record.bottom * 4;
                int picLeft = record.left * 4;
                int picRight = record.right * 4;

                writePatch(picTop, picBottom, picLeft, picRight, record.fileName, toWrite);
            }
        }

        System.out.printf("\ntotal keys:%d", hashTable.size());
    }

}
