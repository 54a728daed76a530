/*
 * Runs a detection MapReduce job over SequenceFile input, then reads back the text output and
 * prints it. `DetectorMapper` emits int pairs and one `DetectorReducer` writes lines. `main`
 * repeats `run` and `retrieveResult` for increasing "bias.shift" values. Each `run` deletes the
 * previous output directory, so each pass's results are printed before the next pass removes them.
 * The `lines` field keeps the most recently loaded results.
 */
package com.mitabex.cv.LST.detector;

import com.mitabex.cv.LST.Configurations;
import com.mitabex.cv.utility.FileUtility;

import java.io.IOException;
import java.util.ArrayList;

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

public class ParallelDetector {
	/**
	 * Replaced on each `retrieveResult` call by the lines of the latest pass.
	 */
	ArrayList<String> lines = new ArrayList<String>();
	public void run(Configuration conf){
		
		try {
			Job job = new Job(conf,"");
			
			job.setJarByClass(ParallelDetector.class);
			
			job.setNumReduceTasks(1);
			
			job.setMapperClass(DetectorMapper.class);
			job.setReducerClass(DetectorReducer.class);
			
			job.setInputFormatClass(SequenceFileInputFormat.class);
			
			job.setMapOutputKeyClass(IntWritable.class);
			job.setMapOutputValueClass(IntWritable.class);
			
			// With a `NullWritable` key, `TextOutputFormat` writes only the value text on each
			// line.
			job.setOutputKeyClass(NullWritable.class);
			job.setOutputValueClass(Text.class);
			job.setOutputFormatClass(TextOutputFormat.class);
		
			FileInputFormat.addInputPath(job, new Path(Configurations.map_red_input_path));
			
			FileSystem fs = FileSystem.get(conf);
			Path outputPath = new Path(Configurations.map_red_output_path);
			fs.delete(outputPath);
			FileOutputFormat.setOutputPath(job, outputPath);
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
	
	public void retrieveResult(Configuration conf) throws IOException{
		// The fixed path is the cluster output directory set in `main` plus the file name of the
		// single reducer. It therefore depends on `setNumReduceTasks(1)`.
		String fileName = "/detection/human/detection/part-r-00000";
		lines = FileUtility.loadLines(conf, fileName);
		System.out.println("......");
		for(int i = 0; i < lines.size(); ++i){
			System.out.println(lines.get(i));
		}
	}
	
	public static void main(String[] args) throws IOException {
		// With `local` false, only the cluster branch below runs. The local branch does two
		// passes, with shifts of 0 and 0.1.
		boolean local = false;
		if(local){
			Configurations.lst_templates_file = "/Users/sampleuser/lsts_500_gabors.data";
		    Configurations.map_red_input_path = "/Users/sampleuser/sampleDBSmall.db";
		    Configurations.map_red_output_path = "/Users/sampleuser/LST/detections";
		    ParallelDetector detector = new ParallelDetector();
		    GenericOptionsParser parser = new GenericOptionsParser(args);
		    Configuration conf = parser.getConfiguration();
		   
		    conf.set("lst.file", Configurations.lst_templates_file);
		    conf.set("detector.model", "/Users/sampleuser/Downloads/_detection_human_hybrid_mode_hogg12000.data");
			float shiftstep = 0.1f;
			for(int i = 0; i < 2; ++i){
				conf.setFloat("bias.shift", i*shiftstep);
				detector.run(conf);
				detector.retrieveResult(conf);
			}
			return;
		}
		
		Configurations.lst_templates_file = "/detection/human/lsts_500_gabors.data";
		Configurations.map_red_output_path = "/detection/human/detection";
		ParallelDetector detector = new ParallelDetector();
		GenericOptionsParser parser = new GenericOptionsParser(args);
		Configuration conf = parser.getConfiguration();
		// Remaining arguments are `[0]` input path, `[1]` model path and `[2]` number of passes.
		Configurations.map_red_input_path = parser.getRemainingArgs()[0];
		// Capping splits at 300000 bytes divides the input into more map tasks.
		conf.setInt("mapred.max.split.size", 300000);
		conf.set("lst.file", Configurations.lst_templates_file);
		conf.set("detector.model", parser.getRemainingArgs()[1]);
		int steps = Integer.parseInt(parser.getRemainingArgs()[2]);
		float shiftstep = 0.2f;
		// Each pass reuses the same conf with a new shift. For steps = 3 the shifts are 0, 0.2 and
		// 0.4.
		for(int i = 0; i < steps; ++i){
			conf.setFloat("bias.shift", i*shiftstep);
			detector.run(conf);
			detector.retrieveResult(conf);
		}
	}

}
