package com.mitabex.cv.fpursuit.bow;

import com.mitabex.cv.LST.scorer.ParallelLSTScorer;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

/**
 * LearnMapper/LearnReducer: from a count table, a line per tag with its words of positive gain
 */
public class ParallelBoWLearner {
	public void run(Configuration conf, String inputPath, String outputPath){
		try {
			ParallelLSTScorer.run(conf, LearnMapper.class, LearnReducer.class,
					TextInputFormat.class, Text.class, GainRecord.class, inputPath, outputPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * args: count table, output dir, tag2id.file, total.size
	 */
	public static void main(String[] args) throws IOException {
		GenericOptionsParser parser = new GenericOptionsParser(args);
		Configuration conf = parser.getConfiguration();
		String[] remaining = parser.getRemainingArgs();
		conf.set("tag2id.file", remaining[2]);
		conf.setInt("total.size", Integer.parseInt(remaining[3]));
		new ParallelBoWLearner().run(conf, remaining[0], remaining[1]);
	}
}
