/*
 * Loads precomputed feature vectors from files in a Hadoop file system directory and splits them
 * into positive and negative samples by image id. It hands both sets to SVMTrainer and keeps the
 * trained model, which can then be saved. loadDataFromDir has to run before train, because train
 * reads posData and negData.
 */
package com.mitabex.cv.LST.scorer;

import com.mitabex.cv.LST.LSTemplates;
import com.mitabex.cv.svm.SVMModel;
import com.mitabex.cv.svm.SVMTrainer;
import com.mitabex.cv.utility.DirVistor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class LSTVectorScoreSVM {
	
	LSTemplates lsts = null;
	/**
	 * One row per sample indexed by image id; ids that never appear in the files leave null rows.
	 */
	double[][] posData = null;
	double[][] negData = null;
	
	SVMModel model = null;
	
	SVMTrainer trainer = new SVMTrainer();
	
	/**
	 * Each line holds an integer image id followed by comma-separated doubles, and reading a file
	 * stops at its first empty line. With posSamNum 2416, id 100 fills posData[100] and id 2420
	 * fills negData[4].
	 */
	private void loadDataFromDir(Configuration conf, String dir, int lstNum, int posSamNum, int negSamNum) throws IOException{
		ArrayList<String> files = new ArrayList<String>();
		DirVistor.listAllFiles(conf, dir, files);		
		FileSystem fs = FileSystem.get(conf);
		posData = new double[posSamNum][];
		negData = new double[negSamNum][];		
		int imageID;
		// Reused for every line: it is cleared before parsing and copied into a new array, so
		// stored rows never share it.
		ArrayList<Double> sample = new ArrayList<Double>();
		for (String file : files){
			System.out.println("loading data from:" + file);
			FSDataInputStream input = fs.open(new Path(file));
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			String line = null;
			while((line=reader.readLine())!=null){
				if (line.isEmpty())
					break;
				StringTokenizer tokenizer = new StringTokenizer(line,",");
				imageID = Integer.parseInt(tokenizer.nextToken());
				sample.clear();
				while (tokenizer.hasMoreTokens()){
					sample.add(Double.parseDouble(tokenizer.nextToken()));
				}
				// ids below posSamNum are positive samples, the rest are negatives
				if (imageID<posSamNum){
					posData[imageID] = new double[sample.size()];
					for (int i = 0; i< sample.size(); i++)
						posData[imageID][i] = sample.get(i);
				}else{
					int pos = imageID - posSamNum;
					negData[pos] = new double[sample.size()];
					for (int i = 0; i< sample.size(); i++)
						negData[pos][i] = sample.get(i);
				}					
			}
			reader.close();
			input.close();
		}
	}
	
	/**
	 * Trains on all loaded samples, calls errorRate, and only then takes the model from the
	 * trainer.
	 */
	public void train() throws IOException{
		trainer.loadData(posData, negData);
		trainer.train();
		trainer.errorRate();	
		model = trainer.getModel();
	}
	
	public void train(int startPos, int posNum, int startNeg, int negNum) throws IOException{
		// Passes start offsets and counts into the positive and negative arrays instead of using
		// all samples.
		trainer.loadData(posData, negData,startPos, posNum, startNeg, negNum);
		trainer.train();
		trainer.errorRate();	
		model = trainer.getModel();
	}
	
	/**
	 * Loads 2416 positive and 18217 negative vectors, trains and saves the model through Hadoop.
	 * It then loops forever, reading a step and a count from standard input and passing them to
	 * the trainer's det.
	 */
	public static void main(String[] args) throws IOException {
		LSTVectorScoreSVM svm  = new LSTVectorScoreSVM();
		System.out.println("begin to load data");
		svm.loadDataFromDir(new Configuration(), "/detection/human/features_HybridFull/", 1000, 2416, 18217);
		svm.train();
		svm.model.save(new Configuration(), "/detection/human/svm_hybrid_full.data");
		while (true){
			System.out.println("please input step and num");
			Scanner scanner = new Scanner(System.in);
			double step = scanner.nextDouble();
			int count = scanner.nextInt();
			svm.trainer.det(step,count);
		}
	}

}
