/*
 * Passes each mapper result through unchanged under the constant key 1, in the incoming key order:
 * ascending negated gain, which is descending gain. Results with equal gain share one key, and the
 * order among them is not specified.
 */
package com.mitabex.cv.fpursuit.mapred;

import java.io.IOException;

import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class PursuiterReducer extends Reducer<DoubleWritable, Text, IntWritable, Text>
{
	@Override
	public void reduce(DoubleWritable key, Iterable<Text> values, Context context)
	{
		for (Text result:values)
		{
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
