/*
 * Turns one line of per-sample labels into a weighted error by summing the weight of every sample
 * labelled -1. The sum is emitted as the key with the line's offset as the value, so the shuffle
 * orders lines by error.
 */
package com.mitabex.cv.LST.svm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class SVMScoreMapper extends Mapper<LongWritable, Text, DoubleWritable, LongWritable> {

	@Override
	public void map(LongWritable key, Text value, Context context) {
		//TextInputFormat的key是每一行行首的偏移量，value是每行的内容
		Configuration conf = context.getConfiguration();
		String weightFile = conf.get("weight.file");  //每一轮的权值weightFile
		// Every input line must hold at least this many comma-separated labels, and the weight
		// file at least this many weights; otherwise nextToken throws.
		int samples = conf.getInt("total.samples", -1);   //现有样本数
		
		// The weight file is reread for every input line.
		double[] weights = null;
		try {
			//读取源文件中的weights
			weights = loadWeights(conf, weightFile, samples);			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		//得到map中每行的样本标识符
		String result = value.toString();
		//每行是样本标识符以及,逗号分隔
		StringTokenizer tokenizer = new StringTokenizer(result, ",");
		double error = 0.0;
		// For example, labels "1,-1,-1" with weights 0.2, 0.3 and 0.5 give an error of 0.3 + 0.5 =
		// 0.8; tokens beyond total.samples are ignored.
		for(int i = 0; i < samples; i++) {
			int flag = Integer.parseInt(tokenizer.nextToken());
			//标识为-1的样本计入加权误差
			if(flag == -1) {
				error += weights[i];
			}
		}
		
		try {
			context.write(new DoubleWritable(error), key);//由error的大小升序
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
		
	}	
	
	private double[] loadWeights (Configuration conf, String weightFile, int samples) 
			throws IOException {
		
		// Only the first line of the weight file is read, as comma-separated doubles in sample
		// order.
		double[] weights = new double[samples];
		weights = new double[samples];
		FileSystem fs = FileSystem.get(conf);
		FSDataInputStream input = fs.open(new Path(weightFile));
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		String line = reader.readLine();
		
		StringTokenizer tokenizer = new StringTokenizer(line, ",");
		for(int i = 0; i < samples; i++) {
			weights[i] = Double.parseDouble(tokenizer.nextToken());
		}
		
		return weights;
	}

}
