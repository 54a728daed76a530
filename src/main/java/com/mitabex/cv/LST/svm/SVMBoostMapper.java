/*
 * Scores each trained SVM model, keyed by its LST ID, on weighted samples and emits the error
 * together with the chosen threshold. setup runs once per task before any map call. It fills the
 * shared state: the LST IDs already used and the lists of positive and negative sample files. map
 * skips used IDs and finds the LST template by ID. It then builds a HoGSVMVerifier from the model
 * and the template and writes the error as the key, so the shuffle sorts candidates by error.
 */
package com.mitabex.cv.LST.svm;

import com.mitabex.cv.LST.LSTemplate;
import com.mitabex.cv.svm.SVMModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class SVMBoostMapper extends Mapper<LongWritable, SVMModel, DoubleWritable, Text> {
	
	/**
	 * IDs of LSTs already picked in earlier rounds; filled by loadUsedLSTs during setup and only
	 * read afterwards.
	 */
	ArrayList<Integer> usedLSTs = new ArrayList<Integer>();
	ArrayList<String> posFiles;
	ArrayList<String> negFiles;
	
	/**
	 * Parses only the first line as comma-separated integers, so "3,7,12" adds 3, 7 and 12, and an
	 * empty or missing line adds nothing. Tokens are not trimmed, so a space inside one makes
	 * parseInt throw.
	 */
	public void loadUsedLSTs(Configuration conf, String fileName) throws IOException {
		FileSystem fs = FileSystem.get(conf);
		FSDataInputStream input = fs.open(new Path(fileName));
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		
		String line = null;
		line = reader.readLine();
		if(line != null) {
			StringTokenizer tokenizer = new StringTokenizer(line, ",");
			while(tokenizer.hasMoreTokens())
				usedLSTs.add(Integer.parseInt(tokenizer.nextToken()));
		}
		
		reader.close();
		input.close();
	}
	
	private boolean isUsed(int lstID) {
		for(int i = 0; i < usedLSTs.size(); i++) {
			// The Integer element is unboxed here, so this compares values rather than references;
			// the scan is linear in the number of used IDs.
			if(usedLSTs.get(i) == lstID)
				return true;
		}
		return false;
	}
	
	@Override
	public void map(LongWritable key, SVMModel value, Context context) {
		//跳过已经使用过的LST
		if(isUsed((int)key.get())) return;
		
		Configuration conf = context.getConfiguration();
		String lstFile = conf.get("lst.file");
		String weightFile = conf.get("weight.file");
		int cellHalfWidth = conf.getInt("hog.half.width", 8);
		int cellHalfHeight = conf.getInt("hog.half.height", 8);
		int cellHoGLength = conf.getInt("cell.hog.length", 9);
		
		LSTemplate lst = null;
		try {
			lst = getLST(conf, lstFile, (int)key.get());
			value.calculateW();
			HoGSVMVerifier verifier = new HoGSVMVerifier(value, lst, cellHalfWidth, cellHalfHeight, cellHoGLength);
			// The verifier gets the weight file and both sample lists; bestThreshold on the model
			// is read only after this call returns.
			double errorRate = verifier.minErrorRate(conf, weightFile, posFiles, negFiles);
			//根据当前模型和权重得到的最佳阈值
			double bestThreshold = value.bestThreshold;
			
			try {
				//key是带权值的分类误差，value是lstID和最佳阈值
				String out = String.format(Locale.ROOT, "%d,%.4f", lst.getLSTID(),bestThreshold);
				context.write(new DoubleWritable(errorRate), new Text(out));
				
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RuntimeException(e);
			}
				
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Variant of map that reads samples from the pos and neg directories by start index and max
	 * count (defaults 0, 1000, 0, 2000) instead of the file lists; it does not skip used LSTs.
	 */
	public void map2(LongWritable key, SVMModel value, Context context) {
		Configuration conf = context.getConfiguration();
		String posDir = conf.get("svm.pos.dir");
		String negDir = conf.get("svm.neg.dir");
		String lstFile = conf.get("lst.file");
		String weightFile = conf.get("weight.file");
		int cellHalfWidth = conf.getInt("hog.half.width", 8);
		int cellHalfHeight = conf.getInt("hog.half.height", 8);
		int cellHoGLength = conf.getInt("cell.hog.length", 9);
		
		int startPos = conf.getInt("start.pos.index", 0);
		int maxPos = conf.getInt("max.pos.num", 1000);
		int startNeg = conf.getInt("start.neg.index", 0);
		int maxNeg = conf.getInt("max.neg.num", 2000);
		
		LSTemplate lst = null;
		try {
			lst = getLST(conf, lstFile, (int)key.get());
			value.calculateW();
			HoGSVMVerifier verifier = new HoGSVMVerifier(value, lst, cellHalfWidth, cellHalfHeight, cellHoGLength);
			double errorRate = verifier.minErrorRate(conf, weightFile, posDir, negDir, startPos, maxPos, startNeg, maxNeg);
			//根据当前模型和权重得到的最佳阈值
			double bestThreshold = value.bestThreshold;
			
			try {
				//key是带权值的分类误差，value是lstID和最佳阈值
				String out = String.format("%d,%.4f", lst.getLSTID(),bestThreshold);
				context.write(new DoubleWritable(errorRate), new Text(out));
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
				
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Returns each non-empty line of the list file as one path, in file order, with duplicates
	 * kept.
	 */
	private ArrayList<String> readFileList(Configuration conf, String listFile) throws IOException {
		ArrayList<String> fileNames = new ArrayList<String>();
		
		FileSystem fs = FileSystem.get(conf);
		FSDataInputStream input = fs.open(new Path(listFile));
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		
		String line = null;
        while((line = reader.readLine()) != null) {
        	if(line.isEmpty())
	                continue;
	        fileNames.add(line);
        }
        
        return fileNames;
	}
	
	/**
	 * Rereads the LST file on each call and parses each non-empty line into a template, returning
	 * the first one whose ID matches; if none matches it prints a message and returns null.
	 */
	private LSTemplate getLST(Configuration conf, String lstFile, int lstID) throws IOException {
		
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
	

	
	@Override
	protected void setup(Context context) throws IOException, InterruptedException {
		Configuration conf = context.getConfiguration();
		
		loadUsedLSTs(context.getConfiguration(), conf.get("used.lsts.log"));
		
		String posListFile = conf.get("pos.files");
		String negListFile = conf.get("neg.files");
			
		posFiles = readFileList(conf, posListFile);
		negFiles = readFileList(conf, negListFile);
	}
}
