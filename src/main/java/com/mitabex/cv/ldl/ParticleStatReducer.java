/*
 * Writes every value under the constant key 1 and drops the negated-gain key; since keys arrive in
 * ascending order, each reducer lists features from highest to lowest gain.
 */
package com.mitabex.cv.ldl;

import java.io.IOException;

import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class ParticleStatReducer extends Reducer<FloatWritable, Text, IntWritable, Text>{
	@Override
	public void reduce(FloatWritable key, Iterable<Text> values, Context context){
		for(Text result:values){
			try {
				context.write(new IntWritable(1), result);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RuntimeException(e);
			}
		}
	}
}
