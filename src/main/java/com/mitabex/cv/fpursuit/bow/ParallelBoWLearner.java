package com.mitabex.cv.fpursuit.bow;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

/**
 * LearnMapper/LearnReducer: from a count table, a line per tag with its words of positive gain
 */
public class ParallelBoWLearner {
	public void run(Configuration conf, String inputPath, String outputPath){
		try {
			Job job = new Job(conf,"");
			
			job.setJarByClass(ParallelBoWLearner.class);
			
			job.setNumReduceTasks(1);
			
			job.setMapperClass(LearnMapper.class);
			job.setReducerClass(LearnReducer.class);
			
			job.setMapOutputKeyClass(Text.class);
			job.setMapOutputValueClass(GainRecord.class);
			
			job.setOutputKeyClass(NullWritable.class);
			job.setOutputValueClass(Text.class);
			job.setOutputFormatClass(TextOutputFormat.class);
		
			FileInputFormat.addInputPath(job, new Path(inputPath));
			
			FileSystem fs = FileSystem.get(conf);
			Path output = new Path(outputPath);
			fs.delete(output);
			FileOutputFormat.setOutputPath(job, output);
			try {
				job.submit();
				job.waitForCompletion(true);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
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
