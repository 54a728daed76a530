package com.mitabex.cv.scorer.bow;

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
 * GeneralBoWMapper/GeneralBoWReducer: a line per colour word, with its frequency in each sample image
 */
public class ParallelGeneralBoWScorer {
	public void run(Configuration conf, String inputPath, String outputPath){
		try {
			Job job = new Job(conf,"");
			
			job.setJarByClass(ParallelGeneralBoWScorer.class);
			
			job.setNumReduceTasks(1);
			
			job.setMapperClass(GeneralBoWMapper.class);
			job.setReducerClass(GeneralBoWReducer.class);
			
			job.setInputFormatClass(SequenceFileInputFormat.class);
			
			job.setMapOutputKeyClass(IntWritable.class);
			job.setMapOutputValueClass(ImageScore.class);
			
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
	 * args: sample db (SequenceFile), output dir, dict.file
	 */
	public static void main(String[] args) throws IOException {
		GenericOptionsParser parser = new GenericOptionsParser(args);
		Configuration conf = parser.getConfiguration();
		String[] remaining = parser.getRemainingArgs();
		conf.set("dict.file", remaining[2]);
		new ParallelGeneralBoWScorer().run(conf, remaining[0], remaining[1]);
	}
}
