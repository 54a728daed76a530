/*
 * Trains an SVM on per-template scores stored as comma-separated text files on a Hadoop
 * FileSystem. A loader fills posData and negData with one row per sample and feature columns per
 * template. train hands both arrays to SVMTrainer, reports the error rate and keeps the resulting
 * model, so a loader must run first because the arrays start as null. main loads a directory,
 * saves the model, then keeps reading a step and a count for the trainer's det routine.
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

public class LSTScoreSVM {
	LSTemplates lsts = null;
	double[][] posData = null;
	double[][] negData = null;
	SVMModel model = null;
	SVMTrainer trainer = new SVMTrainer();

	public LSTScoreSVM() {
	}

	/**
	 * Each line holds lstID followed by three fields per positive sample, then three fields per
	 * negative sample. For each triple, the first field is skipped, the second is multiplied by
	 * 1000 into column 2*lstID and the third goes into column 2*lstID+1. If the line holds fewer
	 * fields than the sample counts need, tokenizing throws.
	 */
	private void loadDataFromDir(Configuration conf, String dir, int lstNum,
			int posSamNum, int negSamNum) throws IOException {

		ArrayList<String> files = new ArrayList<String>();
		DirVistor.listAllFiles(conf, dir, files);
		int dims = 0;
		FileSystem fs = FileSystem.get(conf);

		// Arrays are allocated before any file is read, so a template that appears in no file
		// leaves its columns at zero. An lstID at or above lstNum throws.
		posData = new double[posSamNum][lstNum * 2];
		negData = new double[negSamNum][lstNum * 2];

		for (String file : files) {
			System.out.println("loading data from:" + file);
			FSDataInputStream input = fs.open(new Path(file));
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					input));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Reading of this file stops at the first empty line, and anything after it is
				// ignored.
				if (line.isEmpty())
					break;
				StringTokenizer tokenizer = new StringTokenizer(line, ",");
				int lstID = Integer.parseInt(tokenizer.nextToken());
				for (int j = 0; j < posSamNum; j++) {
					tokenizer.nextToken();
					posData[j][lstID * 2] = Double.parseDouble(tokenizer
							.nextToken())*1000;
					posData[j][lstID * 2 + 1] = Double.parseDouble(tokenizer
							.nextToken());
				}
				for (int j = 0; j < negSamNum; j++) {
					tokenizer.nextToken();
					negData[j][lstID * 2] = Double.parseDouble(tokenizer
							.nextToken())*1000;
					negData[j][lstID * 2 + 1] = Double.parseDouble(tokenizer
							.nextToken());
				}
				dims += 2;
			}
			reader.close();
			input.close();
		}
	}
	
	/**
	 * Uses the same line layout as loadDataFromDir, but keeps only the third field of each triple,
	 * unscaled, in column lstID, which gives one feature per template.
	 */
	private void loadDataFromDir2(Configuration conf, String dir, int lstNum,
			int posSamNum, int negSamNum) throws IOException {

		ArrayList<String> files = new ArrayList<String>();
		DirVistor.listAllFiles(conf, dir, files);
		int dims = 0;
		FileSystem fs = FileSystem.get(conf);

		// one feature column per template
		posData = new double[posSamNum][lstNum];
		negData = new double[negSamNum][lstNum];

		for (String file : files) {
			System.out.println("loading data from:" + file);
			FSDataInputStream input = fs.open(new Path(file));
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					input));
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (line.isEmpty())
					break;
				StringTokenizer tokenizer = new StringTokenizer(line, ",");
				int lstID = Integer.parseInt(tokenizer.nextToken());
				for (int j = 0; j < posSamNum; j++) {
					tokenizer.nextToken();
					tokenizer.nextToken();
					posData[j][lstID] = Double.parseDouble(tokenizer
							.nextToken());
				}
				for (int j = 0; j < negSamNum; j++) {
					tokenizer.nextToken();
					tokenizer.nextToken();
					negData[j][lstID] = Double.parseDouble(tokenizer
							.nextToken());
				}
				dims += 2;
			}
			reader.close();
			input.close();
		}
	}


	/**
	 * posData and negData must already be filled by a loader. The value from errorRate is not
	 * kept.
	 */
	public void train() throws IOException {
		trainer.loadData(posData, negData);
		trainer.train();
		trainer.errorRate();
		this.model = trainer.getModel();
	}

	/**
	 * Reads the first lstNum lines of one file. Each line holds an ID, which is ignored, followed
	 * by a pair of fields per sample; line i fills column i with the second field of each pair
	 * divided by 1000. A file with fewer lines makes readLine return null, and the tokenizer then
	 * throws.
	 */
	private void loadData(Configuration conf, String dataFile, int lstNum,
			int posSamNum, int negSamNum) throws IOException {
		FileSystem fs = FileSystem.get(conf);
		FSDataInputStream input = fs.open(new Path(dataFile));
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		posData = new double[posSamNum][lstNum];
		negData = new double[negSamNum][lstNum];
		for (int i = 0; i < lstNum; i++) {
			String line = reader.readLine();
			StringTokenizer tokenizer = new StringTokenizer(line, ",");

			tokenizer.nextToken();// lst id
			for (int j = 0; j < posSamNum; j++) {
				tokenizer.nextToken();
				posData[j][i] = Double.parseDouble(tokenizer.nextToken())/1000.0;
			}
			for (int j = 0; j < negSamNum; j++) {
				tokenizer.nextToken();
				negData[j][i] = Double.parseDouble(tokenizer.nextToken())/1000.0;
			}
		}

		reader.close();
		input.close();
	}

	public static void main(String argv[]) throws IOException {
		LSTScoreSVM svm = new LSTScoreSVM();
		
		svm.loadDataFromDir2(new Configuration(), "/detection/human/features_1000X20633_ghogplusgabor/", 1000, 2416, 18217);
		
		svm.train();
		svm.model.save(new Configuration(),
				"/detection/human/human_svmmodel_472_ghog.data");
		// Loops forever, building a new Scanner on standard input on each pass. The model is saved
		// before the first prompt.
		while (true) {
			System.out.println("please input step and num");
			Scanner scanner = new Scanner(System.in);
			double step = scanner.nextDouble();
			int count = scanner.nextInt();
			svm.trainer.det(step, count);
		}
	}

}
