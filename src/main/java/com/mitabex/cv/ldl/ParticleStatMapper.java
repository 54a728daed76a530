/*
 * Turns each input line, holding one feature's labelled responses, into that feature's threshold
 * statistics through StatUtl, emitting the negated gain as key and the comma-joined figures as
 * value.
 */
package com.mitabex.cv.ldl;

import java.io.IOException;
import java.util.Locale;

import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class ParticleStatMapper extends Mapper<LongWritable, Text, FloatWritable, Text> {

	
	@Override
	public void map(LongWritable key, Text value, Context context){
		// A fresh instance per record stops gain from adding up across records.
		StatUtl utl = new StatUtl();
		utl.loadResponse(value.toString());
		utl.calEps();
		// negated gain as key so that the highest gain sorts first
		FloatWritable outputKey = new FloatWritable((float)utl.gain * -1);
		// Field order is feaID, eps, lemda, z, gain, errorRate; Locale.ROOT keeps '.' as the
		// decimal separator.
		String result = String.format(Locale.ROOT, "%d,%.4f,%.4f,%.4f,%.4f,%.4f", utl.feaID, utl.eps, utl.lemda, utl.z, utl.gain, utl.errorRate);
		Text outputValue = new Text(result);
		try {
			context.write(outputKey, outputValue);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
	}
	@Override
	protected void setup(Context context)throws IOException, InterruptedException {
	}
	@Override
	protected void cleanup(Context context) throws IOException, InterruptedException{
		
	}
}
