package com.mitabex.cv.scorer.bow;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

/**
 * DataPrepareMapper/DataPrepareReducer: each line of a count table, the selected samples first as positives
 */
public class ParallelDataPreparer {
	public void run(Configuration conf, String inputPath, String outputPath){
		try {
			Job job = new Job(conf,"");
			
			job.setJarByClass(ParallelDataPreparer.class);
			
			job.setNumReduceTasks(1);
			
			job.setMapperClass(DataPrepareMapper.class);
			job.setReducerClass(DataPrepareReducer.class);
			
			job.setMapOutputKeyClass(LongWritable.class);
			job.setMapOutputValueClass(Text.class);
			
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
	 * args: count table, output dir, id.file, total.size, select.size
	 */
	public static void main(String[] args) throws IOException {
		GenericOptionsParser parser = new GenericOptionsParser(args);
		Configuration conf = parser.getConfiguration();
		String[] remaining = parser.getRemainingArgs();
		conf.set("id.file", remaining[2]);
		conf.setInt("total.size", Integer.parseInt(remaining[3]));
		conf.setInt("select.size", Integer.parseInt(remaining[4]));
		new ParallelDataPreparer().run(conf, remaining[0], remaining[1]);
	}
}
