/*
 * For each SVM model keyed by LST ID, finds the matching LST template and runs the verifier's
 * label prediction over the configured positive and negative sample ranges. It writes the labels
 * as one comma-separated line under the same key.
 */
package com.mitabex.cv.LST.svm;

import com.mitabex.cv.LST.LSTemplate;
import com.mitabex.cv.svm.SVMModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class SVMPredictMapper extends Mapper<LongWritable, SVMModel, LongWritable, Text> {

	//只输出每个SVMModel在样本上的预测标识，而不进行加权集成
	
	@Override
	public void map(LongWritable key, SVMModel value, Context context) {
		Configuration conf = context.getConfiguration();
		String posDir = conf.get("svm.pos.dir");
		String negDir = conf.get("svm.neg.dir");
		String lstFile = conf.get("lst.file");
		//不用weight.file
		conf.get("weight.file");
		int cellHalfWidth = conf.getInt("hog.half.width", 8);
		int cellHalfHeight = conf.getInt("hog.half.height", 8);
		int cellHoGLength = conf.getInt("cell.hog.length", 9);
		
		// Sample ranges default to a start index of 0 with at most 1000 positives and a start of 0
		// with 2000 negatives, the same defaults the boost mapper's map2 uses.
		int startPos = conf.getInt("start.pos.index", 0);
		int maxPos = conf.getInt("max.pos.num", 1000);
		int startNeg = conf.getInt("start.neg.index", 0);
		int maxNeg = conf.getInt("max.neg.num", 2000);
		
		LSTemplate lst = null;
		
		try {
			lst = getLST(conf, lstFile, (int)key.get());
			HoGSVMVerifier verifier = new HoGSVMVerifier(value, lst, cellHalfWidth, cellHalfHeight, cellHoGLength);
			int[] result = verifier.predictLabels(conf, posDir, negDir, startPos, maxPos, startNeg, maxNeg);
			try {
				
				// Joins the labels with commas and no trailing comma; for example, {1, -1, 1}
				// becomes "1,-1,1", and an empty result gives an empty line.
				String labels = "";
				for(int i = 0; i < result.length; i++) {
					labels += String.format("%d", result[i]);
					if(i != result.length-1) labels += ",";
				}
				context.write(key, new Text(labels));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RuntimeException(e);
			}
				
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Scans the LST file for the first non-empty line whose parsed ID equals lstID; when none
	 * matches it prints a message and returns null.
	 */
	private LSTemplate getLST(Configuration conf, String lstFile, int lstID) throws IOException{
		
		FileSystem fs = FileSystem.get(conf);
		FSDataInputStream input = fs.open(new Path(lstFile));
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		
		String line = null;
		while((line = reader.readLine()) != null) {
			if(line.isEmpty())
				continue;
			LSTemplate lst = new LSTemplate();
			lst.stringToLST(line);
			if(lst.getLSTID() == lstID)
				return lst;
		}
		
		System.out.println("cannot find the corresponding LST!");
		return null;
	}
}
