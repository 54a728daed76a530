/*
 * Sets up and runs the Hadoop MapReduce scoring jobs through a chain of run overloads. The
 * instance run fixes the LST score mapper and reducer and uses ImageScore as the map output value.
 * The next overload fixes sequence-file input with IntWritable map keys. The last overload builds
 * a job with one reducer and text output. main reads the generic Hadoop options, stores the third
 * remaining argument under lst.file before the job is built, and passes the first two as input and
 * output paths; other scorers and learners reuse the static overloads with their own mapper and
 * reducer.
 */
package com.mitabex.cv.LST.scorer;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

// 样本库上各LST模板的分数: ParallelLSTScorer <sample db> <output dir> <lined lst file>
public class ParallelLSTScorer {
	public void run(Configuration conf, String input, String output) throws IOException {
		run(conf, LSTScoreMapper.class, LSTScoreReducer.class, ImageScore.class, input, output);
	}

	/**
	 * 打分的map-reduce: 输入样本库, 每个key输出一行文本
	 */
	@SuppressWarnings("rawtypes")
	public static void run(Configuration conf, Class<? extends Mapper> mapper, Class<? extends Reducer> reducer,
			Class<?> score, String input, String output) throws IOException {
		// The score class given here becomes the map output value type, and IntWritable is always
		// the map output key.
		run(conf, mapper, reducer, SequenceFileInputFormat.class, IntWritable.class, score, input, output);
	}

	/**
	 * 单个reducer的map-reduce: 每个key输出一行文本
	 */
	@SuppressWarnings("rawtypes")
	public static void run(Configuration conf, Class<? extends Mapper> mapper, Class<? extends Reducer> reducer,
			Class<? extends InputFormat> inputFormat, Class<?> key, Class<?> value, String input, String output)
			throws IOException {
		Job job = new Job(conf, "");
		job.setJarByClass(mapper);
		// With a single reduce task, every key reaches the same reducer, and the output directory
		// gets one part file.
		job.setNumReduceTasks(1);
		job.setMapperClass(mapper);
		job.setReducerClass(reducer);
		job.setInputFormatClass(inputFormat);
		job.setMapOutputKeyClass(key);
		job.setMapOutputValueClass(value);
		// The reducer has to emit NullWritable keys and Text values; TextOutputFormat then writes
		// only the value text, one line per record.
		job.setOutputKeyClass(NullWritable.class);
		job.setOutputValueClass(Text.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		FileInputFormat.addInputPath(job, new Path(input));
		Path outputPath = new Path(output);
		// Any existing output directory is removed first, because FileOutputFormat rejects a job
		// whose output path already exists.
		FileSystem.get(conf).delete(outputPath);
		FileOutputFormat.setOutputPath(job, outputPath);
		// Blocks until the job ends and prints its progress. The returned success flag is not
		// checked, and interruption or class-loading errors are printed rather than thrown.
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
		// The third remaining argument, the lst file path, reaches the tasks through the
		// configuration key lst.file. Fewer than three remaining arguments throws
		// ArrayIndexOutOfBoundsException.
		conf.set("lst.file", rest[2]);
		new ParallelLSTScorer().run(conf, rest[0], rest[1]);
	}
}
