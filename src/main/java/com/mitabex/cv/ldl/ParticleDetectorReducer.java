/*
 * Sums the IntWritable values of each key and writes a single text line "key,sum" with no output
 * key, e.g. key 5 with values 1, 1, -1 gives "5,1".
 */
package com.mitabex.cv.ldl;

import java.io.IOException;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class ParticleDetectorReducer extends
		Reducer<IntWritable, IntWritable, NullWritable, Text> {
	@Override
	public void reduce(IntWritable key, Iterable<IntWritable> values,
			Context context) {
		// 1: missed positives, -1: false positives
		int count = 0;
		// The 1 and -1 values cancel, so the result is a net figure rather than how many values
		// arrived.
		for (IntWritable value : values)
			count += value.get();
		try {
			context.write(NullWritable.get(),
					new Text(String.format("%d,%d", key.get(), count)));
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set before rethrowing unchecked.
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
	}
}
