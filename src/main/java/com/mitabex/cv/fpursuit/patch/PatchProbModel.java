package com.mitabex.cv.fpursuit.patch;

import com.mitabex.cv.utility.FileUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;

/**
 * The patch model: the patches selected by the pursuit with their lam and lz.
 */
public class PatchProbModel {
    ArrayList<PursuitablePatchFea> selected = new ArrayList<PursuitablePatchFea>();

    /**
     * @param featurePoolFile the patches, a line each
     * @param modelFile the selected patches, a line each: feaID,gain,lam,lz
     */
    public void loadModel(String featurePoolFile, String modelFile) throws IOException {
        ArrayList<PursuitablePatchFea> pool = PursuitablePatches.load(featurePoolFile);
        for (String line : FileUtility.loadLines(new Configuration(), modelFile)) {
            StringTokenizer tokenizer = new StringTokenizer(line, ",");
            PursuitablePatchFea patch = pool.get(Integer.parseInt(tokenizer.nextToken()));
            patch.setGain(Double.parseDouble(tokenizer.nextToken()));
            patch.setLam(Double.parseDouble(tokenizer.nextToken()));
            patch.setLz(Double.parseDouble(tokenizer.nextToken()));
            selected.add(patch);
        }
    }

    /**
     * The log ratio of the model to the reference at a scan window.
     */
    public double estimateGain(short[][][] image, int top, int left) {
        double sum = 0;
        for (PursuitablePatchFea patch : selected) {
            sum += patch.getLam() * patch.score(image, top, left) - patch.getLz();
        }
        return sum;
    }
}
