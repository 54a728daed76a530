/*
 * Learns, for one feature per input line, a gain for each tag by comparing that feature's values
 * on the tag's images against its values on all samples. setup must run first: it reads
 * total.size, allocates the shared allData buffer and loads the tag-to-image table. Each map call
 * fills allData from the line, then for every tag gathers the tag's values into posData and passes
 * both arrays to ParamEstimator. Each positive-gain result is emitted keyed by tag, so the reducer
 * sees one tag's records from every feature.
 */
package com.mitabex.cv.fpursuit.bow;

import com.mitabex.cv.fpursuit.Param;
import com.mitabex.cv.fpursuit.ParamEstimator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class LearnMapper extends Mapper<LongWritable, Text, Text, GainRecord> {

	/**
	 * Filled once in setup; gives each tag's list of indices into allData.
	 */
	Tag2ImsTable tag2ImsTable = new Tag2ImsTable();
	int totalSamples;// total number of samples
	int selectSamples;
	int feaID;
	int posSampleIDs[];
	double posData[];
	double allData[];

	/**
	 * The first token is the feature ID, followed by totalSamples pairs, so a line needs 1 +
	 * 2*totalSamples tokens or nextToken throws; with totalSamples 2, "7,a,0.5,b,1.5" gives feaID
	 * 7 and allData {0.5, 1.5}.
	 */
	private void loadData(String line) {
		StringTokenizer tokenizer = new StringTokenizer(line, ",");
		feaID = Integer.parseInt(tokenizer.nextToken());
		for (int i = 0; i < totalSamples; i++) {
			// each sample is a pair of tokens; only the second one is the value
			tokenizer.nextToken();
			allData[i] = Double.parseDouble(tokenizer.nextToken());
			double a = allData[i];
		}
	}

	@Override
	public void map(LongWritable key, Text value, Context context) {

		ArrayList<String> tags = tag2ImsTable.getAllTags();

		loadData(value.toString());
		// A new all-ones weight array per input line, handed to the estimator for every tag of
		// that line.
		double weights[] = new double[totalSamples];
		for (int i = 0; i < totalSamples; i++) {
			weights[i] = 1;
		}
		for (int j = 0; j < tags.size(); j++) {
			String tag = tags.get(j);

			if (tag.contains("moose")) {
				System.out.println();
			}
			// Each index must lie below totalSamples, or the copy into posData throws.
			ArrayList<Integer> imIndice = tag2ImsTable.getImIndice(tag);
			posData = new double[imIndice.size()];
			for (int i = 0; i < imIndice.size(); i++) {
				posData[i] = allData[imIndice.get(i)];
			}

			ParamEstimator estimator = new ParamEstimator();
			estimator.weights = weights;
			estimator.lamIntervals = 100;
			estimator.setPosData(posData);
			estimator.setRefData(allData);
			Param param = estimator.paramEstimate();

			GainRecord record = new GainRecord();
			record.feaID = feaID;
			record.gain = param.gain;
			record.lam = param.lam;
			record.lz = param.lz;
			try {
				// Tags whose gain is zero or below write nothing for this feature.
				if (record.gain > 0)
					context.write(new Text(tag), record);
			} catch (IOException e) {
				// map declares no checked exceptions, so failures are rethrown unchecked; the
				// interrupt flag is restored first.
				throw new RuntimeException(e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Reads only the first line of the stream as comma-separated integers into posSampleIDs in
	 * order; returns false on an I/O error.
	 */
	private boolean loadPosIDs(InputStream input) {
		InputStreamReader inputR = new InputStreamReader(input);
		BufferedReader br = new BufferedReader(inputR);
		String line = null;
		try {
			line = br.readLine();
			StringTokenizer tokenizer = new StringTokenizer(line, ",");
			int samples = 0;
			while (tokenizer.hasMoreTokens()) {
				int ID = Integer.parseInt(tokenizer.nextToken());
				posSampleIDs[samples++] = ID;
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

	}

	@Override
	protected void setup(Mapper<LongWritable, Text, Text, GainRecord>.Context context)
			throws IOException, InterruptedException {
		Configuration conf = context.getConfiguration();
		FileSystem fs = FileSystem.get(conf);

		String posIDsName = conf.get("id.file");

		// total.size must be set, since the default -1 makes the array allocation throw.
		totalSamples = conf.getInt("total.size", -1);
		allData = new double[totalSamples];

		totalSamples = conf.getInt("total.size", -1);
		tag2ImsTable.load(conf, conf.get("tag2id.file"));
	}
}
