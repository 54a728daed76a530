/*
 * Scans comma-separated lines whose first field is an integer feature ID and, when that ID equals
 * the configured target.feaID, writes the whole line to a file on the job's file system. The map
 * step never emits key/value pairs, so its only output is that side file.
 */
package com.mitabex.cv.fpursuit.mapred;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class FeaLocateMapper
extends Mapper<LongWritable,Text,LongWritable,Text>
{
	public void outputFeature(String feaLine, String fileName, Context context)
	{
		FileSystem fs;
			try {
				fs = FileSystem.get(context.getConfiguration());
				// Deleting first means each match overwrites the file, leaving only the most
				// recently written matching line.
				fs.delete(new Path(fileName));
				FSDataOutputStream output = fs.create(new Path(fileName));
				OutputStreamWriter writer = new OutputStreamWriter(output);
				BufferedWriter bw = new BufferedWriter(writer);
				bw.write(feaLine);
				bw.close();
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

	}
	@Override
	public void map(LongWritable key, Text val, Context context)
	{
		String line = val.toString();
		StringTokenizer st = new StringTokenizer(line,",");
		// A first token that is not an integer throws NumberFormatException and fails the task.
		int feaID = Integer.parseInt(st.nextToken());
		Configuration conf = context.getConfiguration();
		// With no target.feaID set, the default of -1 matches only lines whose ID is -1.
		int targetFeaID = conf.getInt("target.feaID",-1);
		String fileName = conf.get("target.feas.filename", "/human/detection/located-feas.data");
		if (feaID == targetFeaID)
		{
			System.out.println("found the matched feature");
			outputFeature(val.toString(),fileName,context);
		}
	}
}
