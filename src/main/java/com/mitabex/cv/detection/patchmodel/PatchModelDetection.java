/*
 * Runs the patch probability model as a window scorer over the images that DirVistor.listImgFiles
 * collects under a fixed test directory. A PatchScorer is loaded from a feature-pool file and a
 * classifier file, then wrapped in one DetectorScorer. For each image, its color lattice is
 * loaded, scored and its records printed.
 */
package com.mitabex.cv.detection.patchmodel;

import com.mitabex.cv.detection.DetectorScorer;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PatchModelDetection {

    public PatchModelDetection() {
    }

    public static void main(String[] args) throws IOException {
        PatchScorer scorer = new PatchScorer();
        // The model is loaded once, before the detector is built, and is shared by every image in
        // the loop.
        scorer.loadModel(
                "/Users/researcher/fpursuiter/feature-pool-200.data",
                "/Users/researcher/fpursuiter/final-classifier-200.data");

        DetectorScorer detector = new DetectorScorer(scorer);
        ArrayList<String> fileNames = new ArrayList<String>();
        DirVistor.listImgFiles(
                "/Volumes/Work/Papers/ImageDB/detection_test", fileNames);

        for (String fileName : fileNames) {
            MyImage image = new MyImage();
            image.loadFromFile(new File(fileName));
            short[][][] content = image.getColorLattice();
            // The same detector is reused for each image, so loadImage must come before score and
            // printRecords on every pass.
            detector.loadImage(content);
            detector.score();
            detector.printRecords();
        }
    }

}
