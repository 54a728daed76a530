/*
 * Trains one SVM per LST template: each input line is parsed into an LSTemplate, and templates
 * whose ID is in the used list are skipped. A HoGSVMTrainer then fits a model on the positive and
 * negative file lists. setup must fill the used IDs and file lists first, and the framework calls
 * it once per task before any map call. The model is wrapped in an SVMModel whose modelID is the
 * LST ID and emitted under that ID, the same kind of key the boost and predict mappers use to look
 * the template up.
 */
package com.mitabex.cv.LST.svm;

import com.mitabex.cv.LST.LSTemplate;
import com.mitabex.cv.svm.SVMModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import libsvm.svm_model;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class SVMTrainMapper extends Mapper<LongWritable, Text, LongWritable, SVMModel> {
	/**
	 * 输入的LongWritable是记录的offset
	 */
	
	ArrayList<Integer> usedLSTs = new ArrayList<Integer>();
	
	/**
	 * Sample path lists filled in setup; map trains on them, and an ID listed in usedLSTs is never
	 * trained again by this task.
	 */
	ArrayList<String> posFiles = null;
	ArrayList<String> negFiles = null;
	
	//读取usedLSTs的日志中的lstID。
	public void loadUsedLSTs(Configuration conf, String fileName) throws IOException {
		FileSystem fs = FileSystem.get(conf);
		FSDataInputStream input = fs.open(new Path(fileName));
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
				
		String line = null;
		line = reader.readLine();
				
		// The emptiness check is only a shortcut, since an empty line yields no tokens anyway;
		// only the first line counts, so "3,7" marks LSTs 3 and 7 as used.
		if(line != null && !line.isEmpty()) {
			StringTokenizer tokenizer = new StringTokenizer(line, ",");
			while(tokenizer.hasMoreTokens())
				usedLSTs.add(Integer.parseInt(tokenizer.nextToken()));
		}
		
		reader.close();
		input.close();
	}
	
	@Override
	public void map(LongWritable key, Text value, Context context) {
		//首先得到lstID并且检验是否已经存在过！不存在才进行map
		//每行一个LST的String串
		LSTemplate lst = new LSTemplate();
		lst.stringToLST(value.toString());
		// The filter runs after parsing because the ID comes from the template text itself, not
		// from the key, which is a byte offset.
		if(isUsed(lst.getLSTID())) return;
		
		// Cell half width and height and the per-cell HoG length default to 8, 8 and 9, the same
		// values the boost and predict mappers use.
		Configuration conf = context.getConfiguration();
		
		conf.get("svm.pos.dir");
		conf.get("svm.neg.dir");
		//lst.file不用了，LST直接作为map的输入
		int cellHoGWidth = conf.getInt("hog.half.width", 8);
		int cellHoGHeight = conf.getInt("hog.half.height", 8);
		int cellHoGLength = conf.getInt("cell.hog.length", 9);
		
		conf.getInt("start.pos.index", 0);
		conf.getInt("max.pos.num", 1000);
		conf.getInt("start.neg.index", 0);
		conf.getInt("max.neg.num", 2000);
		
			HoGSVMTrainer trainer = new HoGSVMTrainer(lst, cellHoGWidth, cellHoGHeight, cellHoGLength);
			svm_model model = null;	
			try {
				model = trainer.train(conf, posFiles, negFiles);
				
				// modelID is set from the template, so the model carries its ID even apart from
				// the output key.
				SVMModel wrappedModel = new SVMModel(model);
				wrappedModel.modelID = lst.getLSTID();
				
				try {
					//得到模版的ID号，作为key进行区分
					context.write(new LongWritable(lst.getLSTID()), wrappedModel);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new RuntimeException(e);
				}		
				
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	//检查是否已经存在该LST训练的SVMModel模型；
	private boolean isUsed(int lstID) {
		
		for(int i = 0; i < usedLSTs.size(); i++) {
			if(usedLSTs.get(i) == lstID)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Variant of map that trains from the sample directories by start index and max count instead
	 * of the file lists, and does not consult the used IDs.
	 */
	public void map2(LongWritable key, Text value, Context context) {
		//每行一个LST的String串
		LSTemplate lst = new LSTemplate();
		lst.stringToLST(value.toString());
		
		Configuration conf = context.getConfiguration();
		
		String posDir = conf.get("svm.pos.dir");
		String negDir = conf.get("svm.neg.dir");
		int cellHoGWidth = conf.getInt("hog.half.width", 8);
		int cellHoGHeight = conf.getInt("hog.half.height", 8);
		int cellHoGLength = conf.getInt("cell.hog.length", 9);
		
		int startPos = conf.getInt("start.pos.index", 0);
		int maxPos = conf.getInt("max.pos.num", 1000);
		int startNeg = conf.getInt("start.neg.index", 0);
		int maxNeg = conf.getInt("max.neg.num", 2000);
		
		
		HoGSVMTrainer trainer = new HoGSVMTrainer(lst, cellHoGWidth, cellHoGHeight, cellHoGLength);
		svm_model model = null;	
		try {
			model = trainer.train(conf, posDir, negDir, startPos, maxPos, startNeg, maxNeg, "");
				
			SVMModel wrappedModel = new SVMModel(model);
			wrappedModel.modelID = lst.getLSTID();
				
			try {
				//得到模版的ID号，作为key进行区分
				context.write(new LongWritable(lst.getLSTID()), wrappedModel);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}		
				
		} catch (IOException e) {
			e.printStackTrace();
		}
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
		
	/**
	 * Returns one path per non-empty line, kept in file order with duplicates.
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
}
