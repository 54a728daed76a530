/*
 * Map side of the feature-scoring job. setup loads the driver's sample weights once per task into
 * one shared array. Each map call scores one feature with ParamEstimator, searching lam over [-20,
 * 10] in 100 intervals, and emits the negated gain as the key so that the shuffle delivers the
 * best features first.
 */
package com.mitabex.cv.fpursuit.mapred;

import com.mitabex.cv.fpursuit.Param;
import com.mitabex.cv.fpursuit.ParamEstimator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class PursuiterMapper 
extends Mapper<LongWritable, Text,DoubleWritable, Text>{
	int lamIntervals;
	/**
	 * Filled in setup and passed by reference to every estimator this task creates.
	 */
	double weights[] = new double[PursuiterConfig.ref_samples];
	double lamLowBound = -20;
	double lamUpBound = 10;
	@Override
	public void map(LongWritable key, Text val, Context context){
		//one input line holds one feature; the negated gain is the key so results come out sorted by gain
		ParamEstimator estimator = new ParamEstimator();
		estimator.weights = weights;
		estimator.lamIntervals = 100;
		estimator.lamLowBound = lamLowBound;
		estimator.lamUpBound = lamUpBound;
		estimator.loadData(val.toString());
		Param param = estimator.paramEstimate();
	
		// Gain 0.8 becomes key -0.8, which sorts before the key -0.3 of gain 0.3.
		DoubleWritable outputKey = new DoubleWritable(-1 * param.gain);
		String result = String.format(Locale.ROOT, "%d,%.4f,%.4f,%.4f",estimator.feaID,param.gain,param.lam,param.lz);
		// The interval count is appended as a fifth field, which the driver's parser ignores.
		result += String.format(",%d",estimator.lamIntervals);
		
		Text outputValue = new Text(result);
		try {
			context.write(outputKey, outputValue);
		} catch (IOException e) {
			// map declares no checked exceptions, so a write failure is rethrown unchecked and
			// fails the task.
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			// The interrupt flag is restored before the exception is rethrown.
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
	}
	 /**
	  * Parses the driver's one-line comma-separated weights into weights; returns false on a read
	  * error, leaving earlier entries as they were.
	  */
	 private boolean loadWeights(InputStream input)
	 {
		 InputStreamReader reader = new InputStreamReader(input);
		 BufferedReader br =  new BufferedReader(reader);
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
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	 }
	 /**
	  * Runs once per task before any map call, so every record is scored against the same weights.
	  */
	 @Override
	 protected void setup(Context context) throws IOException,InterruptedException{
			 Configuration conf = context.getConfiguration();
			
			 FileSystem hdfs = FileSystem.get(conf);
			 Path filePath = new Path(PursuiterConfig.sample_weights_file);
			 FSDataInputStream input = hdfs.open(filePath);
			 loadWeights(input);
			 input.close();
		}
}
