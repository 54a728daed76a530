package com.mitabex.cv.scorer;

import com.mitabex.cv.LST.scorer.ImageScore;
import com.mitabex.cv.LST.scorer.ParallelLSTScorer;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.GenericOptionsParser;

/**
 * Scores the patches of a patch file on the images of a sample database:
 * a line per patch, its id, then the label and the score of each image.
 */
public class ParallelScorer {
	public void run(Configuration conf, String inputPath, String outputPath) throws IOException {
		ParallelLSTScorer.run(conf, ScoreMapper.class, ScoreReducer.class, ImageScore.class, inputPath, outputPath);
	}

	public static void main(String[] args) throws Exception {
		GenericOptionsParser parser = new GenericOptionsParser(args);
		Configuration conf = parser.getConfiguration();
		String[] remaining = parser.getRemainingArgs();
		if (remaining.length < 3) {
			System.out.println("usage: ParallelScorer <sample db> <patch file> <output dir>");
			return;
		}
		conf.set("patch.file", remaining[1]);
		new ParallelScorer().run(conf, remaining[0], remaining[2]);
	}
}
