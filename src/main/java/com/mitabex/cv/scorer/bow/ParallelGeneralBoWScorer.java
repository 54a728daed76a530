package com.mitabex.cv.scorer.bow;

import com.mitabex.cv.LST.scorer.ImageScore;
import com.mitabex.cv.LST.scorer.ParallelLSTScorer;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.GenericOptionsParser;

/**
 * GeneralBoWMapper/GeneralBoWReducer: a line per colour word, with its frequency in each sample image
 */
public class ParallelGeneralBoWScorer {
	public void run(Configuration conf, String inputPath, String outputPath){
		try {
			ParallelLSTScorer.run(conf, GeneralBoWMapper.class, GeneralBoWReducer.class, ImageScore.class, inputPath, outputPath);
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
		new ParallelGeneralBoWScorer().run(conf, remaining[0], remaining[1]);
	}
}
