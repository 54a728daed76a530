/*
 * Runs ParallelLSTScorer's single-reducer sequence-file job with the C4 particle score mapper and
 * reducer and ImageScore map values. main passes only the input and output paths and sets no
 * lst.file key.
 */
package com.mitabex.cv.ldl;

import com.mitabex.cv.LST.scorer.ImageScore;
import com.mitabex.cv.LST.scorer.ParallelLSTScorer;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.GenericOptionsParser;

// 样本库上各C4粒子的分数: ParallelC4ParticleScorer <sample db> <output dir>
public class ParallelC4ParticleScorer {
	public void run(Configuration conf, String input, String output) throws IOException {
		ParallelLSTScorer.run(conf, C4ParticleScoreMapper.class, C4ParticleScoreReducer.class, ImageScore.class, input, output);
	}

	public static void main(String[] args) throws IOException {
		GenericOptionsParser parser = new GenericOptionsParser(args);
		String[] rest = parser.getRemainingArgs();
		new ParallelC4ParticleScorer().run(parser.getConfiguration(), rest[0], rest[1]);
	}
}
