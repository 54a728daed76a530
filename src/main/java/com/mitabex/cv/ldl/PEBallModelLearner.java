/*
 * Learns a reduced feature model by greedy selection over per-feature statistics. A MapReduce job
 * using ParticleStatMapper and ParticleStatReducer first writes records to a SequenceFile that
 * loadStats parses into StatResult objects held in stats. runInterations then repeatedly picks the
 * unselected record with the highest updatedGain and discounts the remaining ones by their
 * correlation with the latest pick, using the particle set loaded by loadConfiguration. saveModel
 * writes the picks in selection order, and main fixes the call order: particles, statistics job,
 * load, selection, save.
 */
package com.mitabex.cv.ldl;

import com.mitabex.cv.utility.FileUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

public class PEBallModelLearner {
	/**
	 * Used here only for pairwise correlation in update, so loadConfiguration must run before
	 * runInterations.
	 */
	BlockParticles particles = new BlockParticles();
	/**
	 * Records in the order they were chosen, starting with the first loaded record.
	 */
	ArrayList<StatResult> selected = new ArrayList<StatResult>();
	ArrayList<StatResult> stats = new ArrayList<StatResult>();
	String sortedResultFile = "/Users/sampleuser/LST/output/part-r-00000";
	String feature_input_path = "/Users/sampleuser/Downloads/mapred_input/";
	String output_path = "/Users/sampleuser/LST/output";
	String particle_file = "/Users/sampleuser/ldlmodel40000-form.data";
	/**
	 * Deletes output_path before submitting so the job can create it, then blocks until the job
	 * ends; failures are printed rather than thrown.
	 */
	private void runInitialStat(Configuration conf){
		try {
			Job job = new Job(conf, "");
			job.setJarByClass(PEBallModelLearner.class);

			job.setMapperClass(ParticleStatMapper.class);
			job.setReducerClass(ParticleStatReducer.class);
			
			job.setMapOutputKeyClass(FloatWritable.class);
			job.setMapOutputValueClass(Text.class);
			job.setOutputKeyClass(IntWritable.class);
			job.setOutputValueClass(Text.class);

			job.setOutputFormatClass(SequenceFileOutputFormat.class);
			FileInputFormat.addInputPath(job, new Path(feature_input_path));
			FileSystem fs = FileSystem.get(conf);
			fs.delete(new Path(output_path));
			FileOutputFormat.setOutputPath(job, new Path(output_path));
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
	 * Reads IntWritable and Text pairs one at a time until next returns false, appending each
	 * parsed record to stats; in distributed mode this file is the job's part-r-00000 under
	 * output_path.
	 */
	private void loadStats(){
		Configuration conf = new Configuration();
    	try {
			FileSystem fs = FileSystem.get(conf);
			
			Path filePath = new Path(sortedResultFile);
			SequenceFile.Reader reader = new SequenceFile.Reader(fs, filePath, conf);
			while(true){
				IntWritable key = new IntWritable();
				Text value = new Text();
	    		boolean hasMore = reader.next(key, value);
	    		if(!hasMore){
	    			break;
	    		}

				StatResult record = new StatResult();
				record.parse(value.toString());
				stats.add(record);
				
				System.out.printf("\n%d,%.4f,%.4f,%.4f", record.feaID, record.gain, record.errorRate, record.eps);
			}
			fs.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For each unselected record other than the new pick, with correlation c, updatedGain and
	 * updatedLemda are multiplied by (1 - c) and updatedZ is raised to the power (1 - c); c = 0.25
	 * turns a gain of 0.8 into 0.6. The pick itself is only marked selected.
	 */
	private void update(int selectedFeaID){
		for(int i = 0; i < stats.size(); i ++){
			StatResult stat = stats.get(i);
			int feaID = stat.feaID;
			if(feaID != selectedFeaID){
				//whether it is already selected
				if(!stat.selected){
					stat.updatedGain *= (1 - particles.correlation(selectedFeaID, feaID));
					stat.updatedLemda *= (1 - particles.correlation(selectedFeaID, feaID));
					stat.updatedZ = Math.pow(stat.updatedZ, 1 - particles.correlation(selectedFeaID, feaID));
				}
			} else {
				stat.selected = true;
			}
		}
	}
	
	private StatResult select(){
		// Any updatedGain above this starting floor can win; null is returned when every record is
		// already selected.
		double maxGain = -65535d;
		StatResult statRet = null;
		
		for(int i = 0; i < stats.size(); i++){
			StatResult stat = stats.get(i);
			if(!stat.selected && stat.updatedGain > maxGain){
				maxGain = stat.updatedGain;
				statRet = stat;
			}
		}
		
		return statRet;
	}
	
	/**
	 * The first loaded record is taken without comparison. Each round adds one more, so up to
	 * rounds + 1 are selected; the loop stops early once the newly added record's updatedLemda is
	 * below lemda, and that record stays in selected.
	 */
	private void runInterations(int rounds, double lemda){
		stats.get(0).selected = true;
		selected.add(stats.get(0));
		int selectedID = stats.get(0).feaID;
		
		for(int i = 0; i < rounds; i++){
			update(selectedID);
			StatResult stat = select();
			selectedID = stat.feaID;
			selected.add(stat);
			if(stat.updatedLemda < lemda){
				break;
			}
		}
		
		for(int i = 0; i < selected.size(); i ++){
			System.out.printf("\nfeaID:%d, updated gain:%.4f, orig gain:%.4f updated lemda:%.4f, lemda:%.4f error:%.4f", selected.get(i).feaID, selected.get(i).updatedGain, selected.get(i).gain,
					selected.get(i).updatedLemda, selected.get(i).lemda, selected.get(i).errorRate);
		}
	}
	
	public void loadConfiguration(String fileName) throws IOException{
		particles.loadFromHDFS(new Configuration(), fileName);
	}
	
	public void saveModel(String fileName) throws IOException{
		ArrayList<String> lines = new ArrayList<String>();
		for(int i = 0; i < this.selected.size(); i ++){
			StatResult stat = selected.get(i);
			// One line per selected record with ID, eps and updatedLemda at four decimals, for
			// example 12,0.1234,0.0567.
			String line = String.format(Locale.ROOT, "%d,%.4f,%.4f", stat.feaID, stat.eps, stat.updatedLemda);
			lines.add(line);
		}
		FileUtility.saveLinesToFile(new Configuration(), fileName, lines);
	}
	
	public static void main(String[] args) throws IOException{
		boolean distributed = true;   
		PEBallModelLearner model = new PEBallModelLearner();
		
		// The HDFS paths replace the local defaults before any path is read.
		if(distributed){
			model.sortedResultFile = "/detection/human/mapred-output/part-r-00000";
			model.feature_input_path = "/detection/human/ldl40000-2416-12180-form/";
			model.output_path = "/detection/human/mapred-output";
			model.particle_file = "/detection/human/ldlmodel40000-form.data";
		}
		GenericOptionsParser parser = new GenericOptionsParser(args);
		Configuration conf = parser.getConfiguration();
		model.loadConfiguration(model.particle_file);
		model.runInitialStat(conf);
		model.loadStats();
		// At most 500 rounds, stopping once a pick's updatedLemda drops below 0.001.
		model.runInterations(500, 0.001);
		model.saveModel("/detection/human/eballmodel2.data");
		
		for(int i = 0; i < model.stats.size(); i ++){
			int feaID = model.stats.get(i).feaID; 
		}
	}
}
