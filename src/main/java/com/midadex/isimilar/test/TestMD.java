/*
 * Exports GIST features from a sequence file on HDFS to a text file on the same filesystem, one
 * feature per line as comma-separated short values, then prints the record count. Each value is
 * deserialised into one reused ImGistFeature through a MemoryDataInput pointed at the value bytes.
 */
package com.midadex.isimilar.test;

import com.midadex.isimilar.feature.FeatureKey;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.feature.ImGistFeature;
import com.midadex.isimilar.io.MemoryDataInput;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;

public class TestMD {
	public static void main(String[] args) throws Exception {
		Configuration conf = new Configuration();
		conf.set("fs.default.name", "hdfs://namenode.example:54321");
		conf.set("hadoop.job.ugi", "hdfsuser,supergroup");

		FileSystem fs = FileSystem.get(conf);

		SequenceFile.Reader reader = new SequenceFile.Reader(fs,
				new Path("/iSimilar/feature/gist/1200000_"), conf);
		FeatureKey key = new FeatureKey();
		ImFeature feat = new ImGistFeature();

		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
				fs.create(new Path("/tmp/gist.txt"))));

		MemoryDataInput in = new MemoryDataInput();
		int i = 0;
		BytesWritable bytes = new BytesWritable();
		// next(key) reads only the key; getCurrentValue must follow it to fill the value for that
		// same record.
		while (reader.next(key)) {
			reader.getCurrentValue(bytes);
			// getLength bounds the input because the BytesWritable backing array can be larger
			// than the value.
			in.setBuffer(bytes.getBytes(), bytes.getLength());
			feat.readFields(in);
			writer.append(toString(feat));
			i++;
		}
		reader.close();
		writer.close();
		System.out.println("count = " + i);
	}

	/**
	 * The cast accepts only ImGistFeature; data[0] goes first so there is no leading comma, e.g.
	 * {3,5,7} becomes "3,5,7\n", and an empty array throws.
	 */
	private static String toString(ImFeature feat) {
		ImGistFeature gist = (ImGistFeature) feat;
		StringBuilder sb = new StringBuilder();
		short[] data = gist.getGistFea();
		sb.append(data[0]);
		for (int i = 1; i < data.length; i++) {
			sb.append(',');
			sb.append(data[i]);
		}
		sb.append('\n');
		return sb.toString();
	}
}
