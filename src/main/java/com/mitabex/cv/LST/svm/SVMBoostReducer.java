/*
 * Passes every (error, LST ID and threshold) pair through unchanged and echoes it to standard
 * output; because Hadoop sorts keys before reduce, each reducer writes its pairs in ascending
 * error order.
 */
package com.mitabex.cv.LST.svm;

import java.io.IOException;

import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class SVMBoostReducer extends Reducer<DoubleWritable, Text, DoubleWritable, Text> {

	@Override
	public void reduce(DoubleWritable key, Iterable<Text> values, Context context) {
		for(Text value : values){
			try {
				System.out.printf("\n%s %.4f", value.toString(), key.get());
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
