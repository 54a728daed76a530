package com.mitabex.cv.scorer.bow;

import com.mitabex.cv.LST.scorer.ImageScore;
import com.mitabex.cv.LST.scorer.ParallelLSTScorer;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.GenericOptionsParser;

/**
 * BoWMapper/BoWReducer: a line per SIFT word, with its frequency in each sample image
 */
public class ParallelBoWScorer {
	public void run(Configuration conf, String inputPath, String outputPath){
		try {
			ParallelLSTScorer.run(conf, BoWMapper.class, BoWReducer.class, ImageScore.class, inputPath, outputPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * args: sample db (SequenceFile), output dir, dict.file
	 */
	public static void main(String[] args) throws IOException {
		GenericOptionsParser parser = new GenericOptionsParser(args);
		Configuration conf = parser.getConfiguration();
		String[] remaining = parser.getRemainingArgs();
		conf.set("dict.file", remaining[2]);
		new ParallelBoWScorer().run(conf, remaining[0], remaining[1]);
	}
}
