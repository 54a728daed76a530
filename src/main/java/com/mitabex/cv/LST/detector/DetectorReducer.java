/*
 * Totals per label how many samples were detected and how many were seen, writing one key-less
 * text line "label,detected,samples"; labels 7 with values 1, 0, 1 give "7,2,3".
 */
package com.mitabex.cv.LST.detector;

import java.io.IOException;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class DetectorReducer extends
		Reducer<IntWritable, IntWritable, NullWritable, Text> {
	@Override
	public void reduce(IntWritable key, Iterable<IntWritable> values,
			Context context) {
		// label, samples detected, samples
		int detected = 0;
		int samples = 0;
		for (IntWritable value : values) {
			detected += value.get();
			samples++;
		}
		try {
			context.write(NullWritable.get(), new Text(String.format(
					"%d,%d,%d", key.get(), detected, samples)));
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			// The interrupt flag is set again before wrapping, so code up the stack can still see
			// the interruption.
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
	}
}
