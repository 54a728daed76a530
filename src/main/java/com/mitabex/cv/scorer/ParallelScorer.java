package com.mitabex.cv.scorer;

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

/**
 * Scores the patches of a patch file on the images of a sample database:
 * a line per patch, its id, then the label and the score of each image.
 */
public class ParallelScorer {
	public void run(Configuration conf, String inputPath, String outputPath)
			throws IOException, InterruptedException, ClassNotFoundException {
		Job job = new Job(conf, "");

		job.setJarByClass(ParallelScorer.class);

		job.setNumReduceTasks(1);

		job.setMapperClass(ScoreMapper.class);
		job.setReducerClass(ScoreReducer.class);

		job.setInputFormatClass(SequenceFileInputFormat.class);

		job.setMapOutputKeyClass(IntWritable.class);
		job.setMapOutputValueClass(ImageScore.class);

		job.setOutputKeyClass(NullWritable.class);
		job.setOutputValueClass(Text.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		FileInputFormat.addInputPath(job, new Path(inputPath));

		FileSystem fs = FileSystem.get(conf);
		Path output = new Path(outputPath);
		fs.delete(output, true);
		FileOutputFormat.setOutputPath(job, output);
		job.waitForCompletion(true);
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
