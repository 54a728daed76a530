/*
 * Writes each (weighted error, line offset) pair through unchanged and prints it; Hadoop's key
 * sort means each reducer emits its pairs from lowest to highest error, with equal errors grouped
 * under one key.
 */
package com.mitabex.cv.LST.svm;

import java.io.IOException;

import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Reducer;

public class SVMScoreReducer extends Reducer<DoubleWritable, LongWritable, DoubleWritable, LongWritable> {

	@Override
	public void reduce(DoubleWritable key, Iterable<LongWritable> values, Context context) {
		for(LongWritable value : values){
			try {
				System.out.printf("\n%d %.4f", value.get(), key.get());
				context.write(key, value);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RuntimeException(e);
			}
		}
	}
}
