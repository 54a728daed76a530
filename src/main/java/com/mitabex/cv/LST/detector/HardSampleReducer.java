/*
 * Passes every SampleImage grouped under a key straight to the output under that same key, one
 * record per sample, so the reduce step adds nothing and only groups the map output.
 */
package com.mitabex.cv.LST.detector;

import com.mitabex.cv.LST.io.SampleImage;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Reducer;

public class HardSampleReducer extends
		Reducer<LongWritable, SampleImage, LongWritable, SampleImage> {
	@Override
	public void reduce(LongWritable key, Iterable<SampleImage> values,
			Context context) {
		for (SampleImage sample : values) {
			try {
				// 直接输出错分的样本
				context.write(key, sample);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} catch (InterruptedException e) {
				// Sets the interrupt flag again before rethrowing unchecked, so code further up
				// the thread can still see the interruption.
				Thread.currentThread().interrupt();
				throw new RuntimeException(e);
			}
		}
	}
}
