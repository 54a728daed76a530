package com.mitabex.cv.ldl;

import com.mitabex.cv.LST.scorer.ImageScore;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

// 样本库上各C4粒子的分数: ParallelC4ParticleScorer <sample db> <output dir>
public class ParallelC4ParticleScorer {
	public void run(Configuration conf, String input, String output) throws IOException {
		Job job = new Job(conf, "");
		job.setJarByClass(ParallelC4ParticleScorer.class);
		job.setNumReduceTasks(1);
		job.setMapperClass(C4ParticleScoreMapper.class);
		job.setReducerClass(C4ParticleScoreReducer.class);
		job.setInputFormatClass(SequenceFileInputFormat.class);
		job.setMapOutputKeyClass(IntWritable.class);
		job.setMapOutputValueClass(ImageScore.class);
		job.setOutputKeyClass(NullWritable.class);
		job.setOutputValueClass(Text.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		FileInputFormat.addInputPath(job, new Path(input));
		Path outputPath = new Path(output);
		FileSystem.get(conf).delete(outputPath);
		FileOutputFormat.setOutputPath(job, outputPath);
		try {
			job.waitForCompletion(true);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws IOException {
		GenericOptionsParser parser = new GenericOptionsParser(args);
		Configuration conf = parser.getConfiguration();
		String[] rest = parser.getRemainingArgs();
		new ParallelC4ParticleScorer().run(conf, rest[0], rest[1]);
	}
}
