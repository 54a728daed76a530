/*
 * Copies each Text value of a key to the output under that key, one record per value, without
 * merging; a failed write surfaces as a RuntimeException.
 */
package com.mitabex.cv.LST.svm;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class SVMPredictReducer extends Reducer<LongWritable, Text, LongWritable, Text> {

	@Override
	public void reduce(LongWritable key, Iterable<Text> values, Context context) {
		for(Text value : values){
			try {
				// 直接输出各模型的预测标识
				context.write(key, value);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the interruption is not lost when rethrown
				// unchecked.
				Thread.currentThread().interrupt();
				throw new RuntimeException(e);
			}
		}
	}
}
