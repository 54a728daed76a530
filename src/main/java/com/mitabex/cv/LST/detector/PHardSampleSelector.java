/*
 * Configures and runs a MapReduce job. `HardSampleMapper` reads SequenceFile records, a single
 * `HardSampleReducer` gathers them, and the result is written as a SequenceFile of
 * `LongWritable`/`SampleImage` pairs. `main` puts the input and output paths into static
 * `Configurations` fields that `run` reads. It passes the template and model paths to the tasks
 * through the conf keys "lst.file" and "detector.model".
 */
package com.mitabex.cv.LST.detector;

import com.mitabex.cv.LST.Configurations;
import com.mitabex.cv.LST.io.SampleImage;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

// 通过detector检测结果，选择错分样本
public class PHardSampleSelector {
	public void run(Configuration conf){
		
		try {
			Job job = new Job(conf,"");
			
			job.setJarByClass(PHardSampleSelector.class);
			
			// With one reducer, all output ends up in a single part file.
			job.setNumReduceTasks(1);
			
			job.setMapperClass(HardSampleMapper.class);
			job.setReducerClass(HardSampleReducer.class);
			
			job.setInputFormatClass(SequenceFileInputFormat.class);
			
			
			job.setMapOutputKeyClass(LongWritable.class);
			job.setMapOutputValueClass(SampleImage.class);
			
			job.setOutputKeyClass(LongWritable.class);
			job.setOutputValueClass(SampleImage.class);
			job.setOutputFormatClass(SequenceFileOutputFormat.class);
		
			FileInputFormat.addInputPath(job, new Path(Configurations.map_red_input_path));
			
			FileSystem fs = FileSystem.get(conf);
			Path outputPath = new Path(Configurations.map_red_output_path);
			// `FileOutputFormat` refuses an existing output directory, so any earlier output is
			// removed first.
			fs.delete(outputPath);
			FileOutputFormat.setOutputPath(job, outputPath);
			// `waitForCompletion(true)` blocks and prints progress. Every exception is printed and
			// swallowed, so `run` returns normally even when the job fails.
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
	
	public static void main(String[] s) throws IOException{
		GenericOptionsParser parser = new GenericOptionsParser(s);
		Configuration conf = parser.getConfiguration();
		String[] args = parser.getRemainingArgs();
		// Needs at least four remaining arguments: input, output, template file and model.
		Configurations.map_red_input_path = args[0];
		Configurations.map_red_output_path = args[1];
		conf.set("lst.file", args[2]);
		conf.set("detector.model", args[3]);
		new PHardSampleSelector().run(conf);
	}

}
