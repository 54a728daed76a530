/*
 * Adapts a PatchProbModel to the ScanWindowScorer interface so a detector can score windows with
 * it.
 */
package com.mitabex.cv.detection.patchmodel;

import com.mitabex.cv.detection.ScanWindowScorer;
import com.mitabex.cv.fpursuit.patch.PatchProbModel;

import java.io.IOException;

public class PatchScorer implements ScanWindowScorer {
	PatchProbModel patchProbModel;

	public PatchScorer() {
		patchProbModel = new PatchProbModel();
	}

	public void loadModel(String featurePoolFile, String modelFile)
			throws IOException {
		patchProbModel.loadModel(featurePoolFile, modelFile);
	}

	@Override
	public double score(short[][][] image, int top, int left, int bottom, int right) {
		// Only the top-left corner is passed on to estimateGain; bottom and right are not used.
		return patchProbModel.estimateGain(image, top, left);
	}
}
