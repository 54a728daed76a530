/*
 * Reads the command-line arguments into a Hadoop Configuration and starts a job through
 * ParallelLSTScorer.run with DataPrepareMapper and DataPrepareReducer over plain text input, where
 * each record is a line keyed by its byte offset. main must store id.file, total.size and
 * select.size before calling run, because the configuration is handed to the job as it stands.
 */
package com.mitabex.cv.scorer.bow;

import com.mitabex.cv.LST.scorer.ParallelLSTScorer;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

/**
 * DataPrepareMapper/DataPrepareReducer: each line of a count table, the selected samples first as positives
 */
public class ParallelDataPreparer {
	public void run(Configuration conf, String inputPath, String outputPath){
		try {
			ParallelLSTScorer.run(conf, DataPrepareMapper.class, DataPrepareReducer.class,
					TextInputFormat.class, LongWritable.class, Text.class, inputPath, outputPath);
		} catch (IOException e) {
			// The IOException is printed and not rethrown, so main still returns normally when the
			// job cannot be launched.
			e.printStackTrace();
		}
	}
	
	/**
	 * args: count table, output dir, id.file, total.size, select.size
	 */
	public static void main(String[] args) throws IOException {
		GenericOptionsParser parser = new GenericOptionsParser(args);
		Configuration conf = parser.getConfiguration();
		String[] remaining = parser.getRemainingArgs();
		conf.set("id.file", remaining[2]);
		// Integer.parseInt throws NumberFormatException on a non-numeric argument, and this
		// happens before any job starts.
		conf.setInt("total.size", Integer.parseInt(remaining[3]));
		conf.setInt("select.size", Integer.parseInt(remaining[4]));
		new ParallelDataPreparer().run(conf, remaining[0], remaining[1]);
	}
}
