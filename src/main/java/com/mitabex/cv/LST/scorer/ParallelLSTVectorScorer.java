/*
 * Runs the same single-reducer sequence-file job as ParallelLSTScorer, but with the vector-score
 * mapper and reducer and ImageVectorScore as the map output value. main sets lst.file from the
 * third remaining argument, just as ParallelLSTScorer does.
 */
package com.mitabex.cv.LST.scorer;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.GenericOptionsParser;

// 样本库上各样本的LST特征向量: ParallelLSTVectorScorer <sample db> <output dir> <lst file>
public class ParallelLSTVectorScorer {
	public void run(Configuration conf, String input, String output) throws IOException {
		ParallelLSTScorer.run(conf, LSTVectorScoreMapper.class, LSTVectorScoreReducer.class, ImageVectorScore.class, input, output);
	}

	public static void main(String[] args) throws IOException {
		GenericOptionsParser parser = new GenericOptionsParser(args);
		Configuration conf = parser.getConfiguration();
		String[] rest = parser.getRemainingArgs();
		conf.set("lst.file", rest[2]);
		new ParallelLSTVectorScorer().run(conf, rest[0], rest[1]);
	}
}
