/*
 * Holds a weighted sum model built on block particles. loadModel reads one StatResult per
 * comma-separated line and loads the particle set; score then adds the weight of every stat whose
 * particle response is at or below its eps. loadModel must run before score.
 */
package com.mitabex.cv.ldl;

import com.mitabex.cv.utility.FileUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;

public class EBallModel {
	ArrayList<StatResult> stats = new ArrayList<StatResult>();
	BlockParticles particles = new BlockParticles();

	/**
	 * Model lines are read as "feaID,eps,updatedLemda". A missing field throws
	 * NoSuchElementException, and a non-numeric field throws NumberFormatException.
	 */
	public void loadModel(String modelFileName, String particleFile)
			throws IOException {

		ArrayList<String> lines = FileUtility.loadLines(new Configuration(),
				modelFileName);

		// New stats are appended to the existing list, so loading twice doubles the terms.
		for (String line : lines) {
			StringTokenizer tokenizer = new StringTokenizer(line, ",");

			StatResult stat = new StatResult();
			stat.feaID = Integer.parseInt(tokenizer.nextToken());
			stat.eps = Double.parseDouble(tokenizer.nextToken());
			stat.updatedLemda = Double.parseDouble(tokenizer.nextToken());

			stats.add(stat);
		}
		particles.loadFromHDFS(new Configuration(), particleFile);
	}

	public double score(int top, int left, short[][][] image) {
		double sum = 0.0;

		for (int i = 0; i < stats.size(); i++) {

			StatResult stat = stats.get(i);
			int feaID = stats.get(i).feaID;

			// feaID indexes the loaded particle list, so it must be below the particle count.
			double response = particles.particles.get(feaID).score(top, left,
					image);

			double h = 0.0;
			// For example, with weights 0.5 and 0.3 and responses 0.1 and 0.4 against eps 0.2,
			// only the first term counts and the sum is 0.5.
			if (response > stat.eps) {
				h = 0.0;
			} else {
				h = 1.0;
			}
			sum += stat.updatedLemda * h;
		}

		return sum;
	}

	public static void main(String[] args) throws IOException {

		EBallModel model = new EBallModel();
		model.loadModel("/Users/alice/eballmodel.data",
				"/Users/alice/ldlmodel40000-form.data");

	}
}
