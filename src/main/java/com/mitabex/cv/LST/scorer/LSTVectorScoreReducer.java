/*
 * Writes each image's vector as one comma-separated text line: the image ID, then every value with
 * four decimals. A null key is used, so only the line itself reaches the output.
 */
package com.mitabex.cv.LST.scorer;

import java.io.IOException;
import java.util.Locale;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class LSTVectorScoreReducer extends Reducer<IntWritable, ImageVectorScore, NullWritable, Text>{
	@Override
	public void reduce(IntWritable key, Iterable<ImageVectorScore> values, Context context){
		// Each value under a key becomes its own line, so repeated IDs give repeated lines.
		for (ImageVectorScore result: values){
			String line = new String();
			line += String.format("%d", result.getImageID());
			for (int i = 0; i < result.getVector().length;i++){
				// Locale.ROOT keeps a dot as the decimal mark on any JVM locale, e.g. 0.5 becomes
				// ",0.5000".
				line += String.format(Locale.ROOT, ",%.4f", result.getVector()[i]);
			}
			try {
				context.write(NullWritable.get(), new Text(line));
			} catch (IOException e) {				
				throw new RuntimeException(e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RuntimeException(e);
			}
		}
	}
}
