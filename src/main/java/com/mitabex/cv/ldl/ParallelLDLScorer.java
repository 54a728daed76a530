/*
 * Runs ParallelLSTScorer's single-reducer scoring job with the LDL score mapper and reducer and
 * ImageScore map values. main forwards the generic Hadoop options and the first two remaining
 * arguments as the input and output paths.
 */
package com.mitabex.cv.ldl;

import com.mitabex.cv.LST.scorer.ImageScore;
import com.mitabex.cv.LST.scorer.ParallelLSTScorer;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.GenericOptionsParser;

// 样本库上各粒子的分数: ParallelLDLScorer <sample db> <output dir>
public class ParallelLDLScorer {
	public void run(Configuration conf, String input, String output) throws IOException {
		ParallelLSTScorer.run(conf, LDLScoreMapper.class, LDLScoreReducer.class, ImageScore.class, input, output);
	}

	public static void main(String[] args) throws IOException {
		GenericOptionsParser parser = new GenericOptionsParser(args);
		String[] rest = parser.getRemainingArgs();
		new ParallelLDLScorer().run(parser.getConfiguration(), rest[0], rest[1]);
	}
}
