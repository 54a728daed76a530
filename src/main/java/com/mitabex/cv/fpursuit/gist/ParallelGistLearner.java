package com.mitabex.cv.fpursuit.gist;

import com.mitabex.cv.LST.scorer.ParallelLSTScorer;
import com.mitabex.cv.fpursuit.bow.GainRecord;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

/**
 * GistLearnMapper/GistLearnReducer: from a table of gist responses, a line per tag with its features of positive gain
 */
public class ParallelGistLearner {
	public void run(Configuration conf, String inputPath, String outputPath){
		try {
			ParallelLSTScorer.run(conf, GistLearnMapper.class, GistLearnReducer.class,
					TextInputFormat.class, Text.class, GainRecord.class, inputPath, outputPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * args: gist response table, output dir, tag2id.file, total.size
	 */
	public static void main(String[] args) throws IOException {
		GenericOptionsParser parser = new GenericOptionsParser(args);
		Configuration conf = parser.getConfiguration();
		String[] remaining = parser.getRemainingArgs();
		conf.set("tag2id.file", remaining[2]);
		conf.setInt("total.size", Integer.parseInt(remaining[3]));
		new ParallelGistLearner().run(conf, remaining[0], remaining[1]);
	}
}
