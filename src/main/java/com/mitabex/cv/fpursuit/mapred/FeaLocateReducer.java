/*
 * Declares a reducer over the mapper's output types whose reduce step ignores every value and
 * writes nothing.
 */
package com.mitabex.cv.fpursuit.mapred;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class FeaLocateReducer
extends Reducer<LongWritable,Text, NullWritable, Text>
{
	@Override
	public void reduce(LongWritable key, Iterable<Text> values, Context context)
	{
			
	}
}
