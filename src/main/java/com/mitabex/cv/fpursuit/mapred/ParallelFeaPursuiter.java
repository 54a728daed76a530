/*
 * Runs a greedy feature-selection loop on Hadoop MapReduce, with the fields selectedFeatures and
 * weights as the state carried between rounds. init gives every reference sample weight 1 and
 * writes the weights file that the learning job's mappers read in setup, so saveWeights must run
 * before each classifierLearing. Each iterate runs that job, which scores every feature and writes
 * the results sorted by descending gain. It then appends the first unselected feature from that
 * output, fetches the feature's per-sample responses with a second job, reweights the samples, and
 * saves both the weights and the selected list.
 */
package com.mitabex.cv.fpursuit.mapred;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class ParallelFeaPursuiter {
	/**
	 * Features picked so far, in the order they were picked; updateWeights reads the last entry,
	 * isFeaSelected searches all of them, and saveFinalClassifier writes them out in this order.
	 */
	ArrayList<SelectedFeature> selectedFeatures = new ArrayList<SelectedFeature>();
	/**
	 * One weight per reference sample, indexed like the features array that loadFeaturesP returns;
	 * init reallocates it at ref_samples length.
	 */
	double weights[] = new double[PursuiterConfig.ref_samples];

	/**
	 * When true, each Configuration built here is pointed at the cluster's job tracker, and some
	 * jobs also get a maximum split size; when false, default settings are used.
	 */
	boolean distributed =false;;
	/**
	 * Parses "feaID,gain,lam,lz", the layout saveFinalClassifier writes; each value is narrowed to
	 * float first, and a line with fewer than four fields throws NoSuchElementException.
	 */
	private SelectedFeature parseFinalClassifier(String line)
	{
		SelectedFeature selectedFeature = new SelectedFeature();
		StringTokenizer st = new StringTokenizer(line,",");
		selectedFeature.feaID = Integer.parseInt(st.nextToken());
		selectedFeature.gain = (float) Double.parseDouble(st.nextToken());
		selectedFeature.lam = (float) Double.parseDouble(st.nextToken());
		selectedFeature.lz = (float) Double.parseDouble(st.nextToken());
		return selectedFeature;
		
	}
	/**
	 * Appends the stored classifier lines to selectedFeatures without clearing it first, so
	 * calling this twice duplicates every entry.
	 */
	public void loadFinalClassifier()
	{
		Configuration conf = new Configuration();
		if (distributed)
		{
			conf.addResource(new Path("/opt/hadoop-0.20.1/conf/core-site.xml"));
			conf.set("mapred.job.tracker","jobtracker.example:54329");
		}
		try {
		
			FileSystem hdfs = FileSystem.get(conf);
			Path filePath = new Path("");
			FSDataInputStream input = hdfs.open(filePath);
			InputStreamReader reader = new InputStreamReader(input);
			BufferedReader br = new BufferedReader(reader);
			String line = null;
			while(true)
			{
				line = br.readLine();
				// A blank line ends the load even if more records follow it.
				if (line == null || line.isEmpty())
					break;
				SelectedFeature  selecteFeature = parseFinalClassifier(line);
				selectedFeatures.add(selecteFeature);
				
			}
			hdfs.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Runs a map-only job that is given the target feature through the configuration, then parses
	 * the first line of located_features_file into per-sample responses; returns null if the job
	 * or the read throws.
	 */
	public SimpleFeature[] loadFeaturesP(int feaID)
	{
		Configuration conf = new Configuration();

		if(distributed)
		{
			conf.set("mapred.job.tracker","jobtracker.example:54329");
			conf.setLong("mapred.max.split.size", 600000000);
		}
		FileSystem hdfs;
		try {
			System.out.printf("\nbegin to load fea:%d",feaID);
			// These keys must be set before the Job is built, because Job takes its own copy of
			// the configuration.
			conf.setInt("target.feaID", feaID);
			conf.set("target.feas.filename", PursuiterConfig.located_features_file);
			Job job = new Job(conf,"");
			// With zero reduce tasks, Hadoop skips the reduce phase, so the reducer class set
			// below never runs for this job.
			job.setNumReduceTasks(0);
			job.setJarByClass(ParallelFeaPursuiter.class);
			job.setMapperClass(FeaLocateMapper.class);
			job.setReducerClass(FeaLocateReducer.class);
		 
			job.setMapOutputKeyClass(LongWritable.class);
			 job.setMapOutputValueClass(Text.class);
			 
			 job.setOutputKeyClass(NullWritable.class);
			job.setOutputValueClass(Text.class);
		
			
			job.setOutputFormatClass(TextOutputFormat.class);
			FileInputFormat.addInputPath(job, new Path(PursuiterConfig.feature_input_path));
			
			hdfs = FileSystem.get(conf);
			// The old output directory is deleted because FileOutputFormat refuses to start a job
			// whose output path already exists.
			hdfs.delete(new Path(PursuiterConfig.output_path));
			FileOutputFormat.setOutputPath(job, new Path(PursuiterConfig.output_path));
			
			try {
				job.submit();
				job.waitForCompletion(true);
				Path filePath = new Path(PursuiterConfig.located_features_file);
			
			
				FSDataInputStream input = hdfs.open(filePath);
				InputStreamReader reader  = new InputStreamReader(input);
				BufferedReader br = new BufferedReader(reader);
				// Only the first line of the file is parsed.
				String line = br.readLine();
				
				return parseRefResps(line);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return null;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return null;
			}

			
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Overwrites the classifier file with one "feaID,gain,lam,lz" line per selected feature;
	 * Locale.ROOT keeps '.' as the decimal mark so parseFinalClassifier can read it back, e.g.
	 * gain 0.5 is written as "0.5000".
	 */
	public void saveFinalClassifier()
	{
		Configuration conf = new Configuration();
		if(distributed)
		{
			conf.addResource(new Path(""));
			conf.set("mapred.job.tracker","jobtracker.example:54329");
		}
		FileSystem hdfs;
		try {
			hdfs = FileSystem.get(conf);
			hdfs.delete(new Path(PursuiterConfig.final_classifier_file));
			FSDataOutputStream output = hdfs.create(new Path(PursuiterConfig.final_classifier_file));
			OutputStreamWriter writer = new OutputStreamWriter(output);
			BufferedWriter bw = new BufferedWriter(writer);
			
			for (int i = 0; i < selectedFeatures.size() ;i++)
			{
				SelectedFeature selectedFeature = selectedFeatures.get(i);
				String record = String.format(Locale.ROOT, "%d,%.4f,%.4f,%.4f\n",
						selectedFeature.feaID,selectedFeature.gain,selectedFeature.lam,selectedFeature.lz);
				bw.write(record);
			}
			
			bw.close();
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * rounds is an upper bound on features added, since a round that finds no new feature changes
	 * nothing.
	 */
	public void run(int rounds)
	{
		init();
		for (int i = 0 ; i < rounds ; i++)
			iterate();
	}
	
	public void init()
	{
		weights = new double[PursuiterConfig.ref_samples];
		for (int i = 0 ; i < weights.length ; i++)
			weights[i] = 1;
		// Written now so the first learning job's mappers can load it in setup.
		saveWeights();
	}
	
	public void iterate()
	{
		System.out.println("new rounds");
		classifierLearing();
		// Comparing the size before and after detects a round in which every sorted candidate was
		// already selected; weights and files are then left as they are.
		int selected = selectedFeatures.size();
		selectBestClassifier();	
		if (selectedFeatures.size() == selected)
			return;
		// This has to follow selectBestClassifier, because loadFeaturesP deletes output_path,
		// which holds the sorted classifier file that selectBestClassifier reads.
		updateWeights();
		saveWeights();
		saveFinalClassifier();
		
	}
	
	/**
	 * Fills weights in order from the first comma-separated line; more values than the array holds
	 * throw ArrayIndexOutOfBoundsException, and fewer leave the remaining entries unchanged.
	 */
	public void loadWeights(Configuration conf) throws IOException
	{
		FileSystem hdfs = FileSystem.get(conf);
		String weightFileName = "";
		Path filePath = new Path(weightFileName);
		FSDataInputStream input = hdfs.open(filePath);
		InputStreamReader reader = new InputStreamReader(input);
		BufferedReader br = new BufferedReader(reader);
		String line = null;
		try {
			line = br.readLine();
			StringTokenizer st = new StringTokenizer(line,",");
			int samples = 0;
			while (st.hasMoreTokens())
			{
				double weight = Double.parseDouble(st.nextToken());
				weights[samples++] = weight;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Skips the leading token, then reads "category,value" pairs and keeps only the pairs whose
	 * category is not 1, packed from index 0; unused slots stay null. For "5,1,0.3,10,2.5", the
	 * "5" is dropped, (1,0.3) is skipped and index 0 gets 2.5. An odd number of tokens after the
	 * first throws NoSuchElementException.
	 */
	public SimpleFeature[] parseRefResps(String line)
	{
		int samples = 0;
		SimpleFeature[] features = new SimpleFeature[PursuiterConfig.ref_samples];
		StringTokenizer st = new StringTokenizer(line,",");
		samples = 0;
		String category = st.nextToken();
		while (st.hasMoreTokens())
		{
			category = st.nextToken();
			String value = st.nextToken();
			SimpleFeature fea = new SimpleFeature();
			fea.category= Integer.parseInt(category) == 1 ? true:false;
			fea.value =  Double.parseDouble(value);
			if (fea.category == false)
			{
				features[samples++] = fea;
			}
			
		}		
		return features;
	}
	/**
	 * Reads the mapper's "feaID,gain,lam,lz,intervals" record at full double precision; the
	 * trailing interval count is ignored.
	 */
	private SelectedFeature parseSelectedFeature(String record)
	{
		SelectedFeature selectedFeature = new SelectedFeature();
		StringTokenizer st = new StringTokenizer(record,",");
		selectedFeature.feaID = Integer.parseInt(st.nextToken());
		selectedFeature.gain = Double.parseDouble(st.nextToken());
		selectedFeature.lam = Double.parseDouble(st.nextToken());
		selectedFeature.lz = Double.parseDouble(st.nextToken());
		return selectedFeature;
	}
	public boolean isFeaSelected(int feaID)
	{
		for (SelectedFeature selectedFeature : selectedFeatures)
		{
			if (feaID == selectedFeature.feaID)
				return true;
		}
		return false;
	}
	/**
	 * Reads the reducer's sequence file in key order, which is descending gain because the mapper
	 * negates it. The first record whose feature is not yet in selectedFeatures is appended and
	 * reading stops, so at most one feature is added per call.
	 */
	public void selectBestClassifier()
	{
		Configuration conf = new Configuration();
		if (distributed)
		{
			conf.addResource(new Path("/opt/hadoop-0.20.1/conf/core-site.xml"));
			conf.set("mapred.job.tracker","jobtracker.example:54329");
		}
		try {
			FileSystem fs = FileSystem.get(conf);			
			Path filePath = new Path(PursuiterConfig.sorted_classifiers_file);
			SequenceFile.Reader reader = new SequenceFile.Reader(fs,filePath,conf);
			while(true)
			{
				IntWritable  key = new IntWritable();
				Text value = new Text();
				if (!reader.next(key, value))
					break;
				SelectedFeature selectedFeature = parseSelectedFeature(value.toString());
				if (isFeaSelected(selectedFeature.feaID)== true)
					continue;
				System.out.printf("\nselected one new fea:%d gain:%.4f lam:%.4f lz:%.4f",
						selectedFeature.feaID,selectedFeature.gain,selectedFeature.lam,selectedFeature.lz);
				selectedFeatures.add(selectedFeature);
				break;
			}
			fs.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Writes every weight on one line in %e form, comma-separated with no trailing comma, e.g.
	 * {1,1} becomes "1.000000e+00,1.000000e+00"; both loadWeights methods parse this layout.
	 */
	public void saveWeights()
	{
		Configuration conf = new Configuration();
		if (distributed)
		{
			conf.set("mapred.job.tracker","jobtracker.example:54329");
		}
		try {
			FileSystem fs = FileSystem.get(conf);
			fs.delete(new Path(PursuiterConfig.sample_weights_file));
			FSDataOutputStream output = fs.create(new Path(PursuiterConfig.sample_weights_file));
			OutputStreamWriter writer = new OutputStreamWriter(output);
			BufferedWriter bw   =  new BufferedWriter(writer);
			for (int i = 0 ;i < weights.length ; i++)
			{
				String elem = null;
				if (i != weights.length -1)
					elem = String.format(Locale.ROOT, "%e,", weights[i]);
				else
					elem = String.format(Locale.ROOT, "%e",weights[i]);
				bw.write(elem);
			}
			bw.close();
			
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Multiplies each weight by e^(lam*x - lz), where x is the newest selected feature's response
	 * on that sample; with lam 0.5, x 2 and lz 0.3, a weight of 1 becomes e^0.7, about 2.01.
	 * features needs a non-null entry at every weight index.
	 */
	public void updateWeights()
	{
		SelectedFeature selectedFeature = selectedFeatures.get(selectedFeatures.size() -1);
		
		SimpleFeature[] features = loadFeaturesP(selectedFeature.feaID);
		for (int i = 0 ; i < features.length ; i++)
		{
		}
		for (int i = 0 ; i < weights.length ; i++)
		{
			weights[i] = weights[i] * Math.pow(Math.E, (selectedFeature.lam * features[i].value - selectedFeature.lz));
		}
	}
	/**
	 * Scores every feature under the current weights; the mapper emits negated gains, so the
	 * sequence-file output holds results from highest to lowest gain.
	 */
	public void classifierLearing()
	{
		Configuration conf = new Configuration();
		try {
			if(distributed)
			{
				conf.set("mapred.job.tracker","jobtracker.example:54329");
				
				conf.setLong("mapred.max.split.size", 50000000);
			}
			 Job job = new Job(conf,"");
			 
			 job.setJarByClass(ParallelFeaPursuiter.class);
			 job.setMapperClass(PursuiterMapper.class);
			 job.setReducerClass(PursuiterReducer.class);
			 
			 job.setMapOutputKeyClass(DoubleWritable.class);
			 job.setMapOutputValueClass(Text.class);
			 
			 job.setOutputKeyClass(IntWritable.class);
			 job.setOutputValueClass(Text.class);
			 
			 job.setOutputFormatClass(SequenceFileOutputFormat.class);
			 
			
			 FileInputFormat.addInputPath(job, new Path(PursuiterConfig.feature_input_path));
			 
			 FileSystem fs = FileSystem.get(conf);
			 // Clearing output_path also removes the previous round's results, which
			 // selectBestClassifier has already consumed.
			 fs.delete(new Path(PursuiterConfig.output_path));
			 FileOutputFormat.setOutputPath(job, new Path(PursuiterConfig.output_path));
			 
			 
			try {
				job.submit();
				job.waitForCompletion(true);
				System.out.println("One interation over!");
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
	 * Writes 57000 local text rows, each a row index followed by 80 pairs with category 10 and 81
	 * pairs with category 1, the leading token plus pairs layout that parseRefResps reads. Only
	 * the category-10 values are shifted by gap.
	 */
	public static void  simulateData(String dataPath)
	{
		File file = new File(dataPath);
		 try {
			OutputStream out = new FileOutputStream(file);
			 OutputStreamWriter writer = new OutputStreamWriter(out);
			 BufferedWriter bw = new BufferedWriter(writer);
			 
			  for (int i = 0 ; i < 57000 ;i++)
			  {
				  String line = new String();
				  double gap = 0;
				  if (i == 2)
					  gap = 0;
				  else
					  gap =0;
					  // gap is i * 0.0001 for every row whatever the branch above chose, so row
					  // 10000 adds 1.0 to its 80 category-10 values.
					  gap = i * 0.0001;
				  line += String.format("%d,",i);
				  for (int j = 0 ; j < 80 ; j++)
				  {
					  line += String.format("10,%.2f,",Math.random() * 100 + gap);
				  }
				  for (int j = 0 ; j < 80 ; j++)
				  {
					  line += String.format("1,%.2f,",Math.random()*100);
				  }
				  line += String.format("1,%.2f\n",Math.random()*100);
				  
				  bw.write(line);
			  }
			  bw.close();
			  out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		
	}
	/**
	 * local picks between the two sets of paths; the run then allows at most 200 rounds.
	 */
	public static void main(String[] args)throws IOException
	{
		
		boolean local = false;
		ParallelFeaPursuiter pursuiter = new ParallelFeaPursuiter();
		
		if(local)
		{
			PursuiterConfig.sample_weights_file = "/Users/someuser/fpursuiter/weights.data";
			PursuiterConfig.output_path = "/Users/someuser/fpursuiter/output/";
			PursuiterConfig.sorted_classifiers_file = "/Users/someuser/fpursuiter/output/part-r-00000";
			PursuiterConfig.feature_input_path = "/Volumes/Untitled/resmap.data";
			PursuiterConfig.final_classifier_file = "/Users/someuser/fpursuiter/collar.data";
			PursuiterConfig.simple_features = 4;
		}
		else
		{
			PursuiterConfig.sample_weights_file = "/fpursuit/weights.data";
			PursuiterConfig.output_path = "/fpursuit/mapred_output/";
			PursuiterConfig.sorted_classifiers_file = "/fpursuit/mapred_output/part-r-00000";
			PursuiterConfig.feature_input_path  = "/Volumes/Untitled/resmap.data";
			PursuiterConfig.final_classifier_file = "/fpursuit/collar.model";
			PursuiterConfig.simple_features = 3000;
		}
		pursuiter.run(200);
		
	}
}
