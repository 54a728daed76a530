/*
 * Trains a linear libsvm C-SVC on HoG feature vectors from positive and negative image files
 * listed on a Hadoop file system, reports detection and false-positive rates, and writes the model
 * as one SequenceFile record. genSamples picks each sample list, taking hard samples first and
 * filling the rest from the full list at a random offset. loadSamples turns the vectors into the
 * shared svm_problem, which both svm_train and findHardSamples read. train or iterativeTrain must
 * set the model field before errorRate, findHardSamples or saveModel can run.
 */
package com.mitabex.cv.hog.svm;

import com.mitabex.cv.LST.HoG.HoGBlocks;
import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.svm.SVMModel;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.MyImage;

import java.io.IOException;
import java.util.ArrayList;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;

public class GlobalHoGSVMTrainer {
	/**
	 * Rebuilt by every loadSamples call: positives sit at indices 0..posCount-1 with label 1 and
	 * negatives follow with label -1, a layout iterativeTrain relies on to map hard-sample indices
	 * back to file names.
	 */
	private svm_problem problem = new svm_problem();
	private svm_parameter param = new svm_parameter();
	/**
	 * Cap for findHardSamples: the loop stops once the list size exceeds 1048575, so at most
	 * 1048576 indices come back.
	 */
	int maxHardSamples = 1024 * 1024 - 1;
	SVMModel model = null;
	/**
	 * Read only by iterativeTrain through calBlocksHoG; the no-argument constructor leaves it
	 * null.
	 */
	HoGBlocks blocks = null;
	
	/**
	 * With a LINEAR kernel, degree, coef0 and gamma play no part in training, and gamma is
	 * recomputed from the feature length before each svm_train call; C=1 is the margin penalty,
	 * eps the stopping tolerance, and no class weights are set.
	 */
	public GlobalHoGSVMTrainer(HoGBlocks blocks) {
		this.blocks = blocks;
		param.svm_type = svm_parameter.C_SVC;
		param.kernel_type = svm_parameter.LINEAR;
		param.degree = 3;
		param.gamma = 0; // 1/num_features
		param.coef0 = 0;
		param.nu = 0.5;
		param.cache_size = 100;
		param.C = 1;
		param.eps = 1e-3;
		param.p = 0.1;
		param.shrinking = 1;
		param.probability = 0;
		param.nr_weight = 0;
		param.weight_label = new int[0];
		param.weight = new double[0];
	}
	
	public GlobalHoGSVMTrainer() {
		param.svm_type = svm_parameter.C_SVC;
		param.kernel_type = svm_parameter.LINEAR;
		param.degree = 3;
		param.gamma = 0; // 1/num_features
		param.coef0 = 0;
		param.nu = 0.5;
		param.cache_size = 100;
		param.C = 1;
		param.eps = 1e-3;
		param.p = 0.1;
		param.shrinking = 1;
		param.probability = 0;
		param.nr_weight = 0;
		param.weight_label = new int[0];
		param.weight = new double[0];
	}
	
	/**
	 * Matches when any selected path contains item as a substring, not only on equality, so a path
	 * that is part of a longer chosen path counts as already selected; the linear scan makes
	 * genSamples quadratic in the selection size.
	 */
	private boolean included(ArrayList<String> set, String item) {
		for (int i = 0; i < set.size(); i++) {
			if (set.get(i).contains(item))
				return true;
		}
		return false;
	}
	
	/**
	 * Takes min(hard, maxSamples) hard samples from a random offset, wrapping with modulo, then
	 * fills up to maxSamples from allSamples starting at another random offset, trying each file
	 * at most once and skipping ones already chosen. Example: 3 hard, maxSamples 5, 10 files gives
	 * the 3 hard ones plus the first 2 files from offset s that are not among them. The result can
	 * be shorter than maxSamples; empty lists skip their loop, so the modulo never divides by
	 * zero.
	 */
	private ArrayList<String> genSamples(ArrayList<String> allSamples, 
			                             ArrayList<String> hardSamples, 
			                             int maxSamples) {
		ArrayList<String> samplesSelected = new ArrayList<String>();
		int toSelect = Math.min(hardSamples.size(), maxSamples);
		int start = (int)(Math.random() * hardSamples.size());
		for (int i = 0; i < toSelect; i++)
			samplesSelected.add(hardSamples.get((start++)%hardSamples.size()));
		
		int easySamples = maxSamples - toSelect;
		int selected = 0;
		start = (int)(Math.random() * allSamples.size());
		int tried = 0;
		while (selected < easySamples && tried < allSamples.size()) {
			if (!included(samplesSelected, allSamples.get((start)%allSamples.size()))) {
				samplesSelected.add(allSamples.get((start)%allSamples.size()));
				selected++;
			}
			tried++;
			start++;
		}
		return samplesSelected;
	}
	
	/**
	 * Scores the current model on a separate test set, with both hard lists empty, so selection is
	 * purely random; features use the same calSoftHoG arguments as train.
	 */
	private void errorRate(Configuration conf, String posTestDir, String negTestDir, 
			               int posNum, int negNum) throws IOException  {
		ArrayList<String> allPosSamples = DirVistor.listImFiles(conf, posTestDir);
		ArrayList<String> allNegSamples = DirVistor.listImFiles(conf, negTestDir);
		ArrayList<String> hardPosSamples = new ArrayList<String>();
		ArrayList<String> hardNegSamples = new ArrayList<String>();
		ArrayList<String> posSamplesUsed = genSamples(allPosSamples, hardPosSamples, posNum);
		
		//calculate the hog of the positive samples
		double[][] hogsPos = new double[posSamplesUsed.size()][];
		for (int i = 0; i < posSamplesUsed.size(); i++) {	
			String fileName = posSamplesUsed.get(i);
			MyImage image = new MyImage();
			FileSystem fs = FileSystem.get(conf);
			FSDataInputStream input = fs.open(new Path(fileName));		
			image.loadFromStream(input);
			input.close();
			
			short[][] im = image.getGrayLattice();
			// Only positives are centred in the 160x96 canvas before HoG; negatives go in as
			// loaded.
			short[][] im2 = pad(im);
			hogsPos[i] = HoGOperator.calSoftHoG(16, 16, 8, 16, 8, 9, im2);
		}
		
		ArrayList<String> negSamplesUsed = genSamples(allNegSamples, hardNegSamples, negNum);
		
		double[][] hogsNeg = new double[negSamplesUsed.size()][];
		for (int i = 0; i < negSamplesUsed.size(); i++) {
			String fileName = negSamplesUsed.get(i);
			MyImage image = new MyImage();
			FileSystem fs = FileSystem.get(conf);
			FSDataInputStream input = fs.open(new Path(fileName));		
			image.loadFromStream(input);
			input.close();
			
			short[][] im = image.getGrayLattice();
			hogsNeg[i] = HoGOperator.calSoftHoG(16, 16, 8, 16, 8, 9, im);
		}
		errorRate(hogsPos, hogsNeg);
	}
	
	/**
	 * Counts label-1 predictions: the ratio over positives is the detection rate and over
	 * negatives the false-positive rate, e.g. 950 of 1000 positives gives dr 0.9500; an empty
	 * array makes its rate NaN from 0.0/0.
	 */
	private void errorRate(double[][] posSamples, double[][] negSamples) {
		double posRate = 0, falseRate = 0;
	    for (int i = 0; i < posSamples.length; i++) {
		    int label = (int) model.predictLabel(posSamples[i]);
		    if (label == 1)
			    posRate++;
	    }
	    
	    for (int i = 0; i < negSamples.length; i++) {
	    	int label = (int) model.predictLabel(negSamples[i]);
			if (label == 1)
				falseRate++;
	    }
	    System.out.printf("\ndr:%.4f, fp:%.4f",
	    		posRate/posSamples.length, falseRate/negSamples.length);
	}
	
    // centers the image in a 160x96 canvas filled with zeros
    public short[][] pad(short[][] imageOriginal) {
    	boolean toPad = true;
    	short[][] paddedImage = null;
    	if (toPad) {
    		paddedImage = new short[160][96];
        	
        	int rows = imageOriginal.length;
        	int cols = imageOriginal[0].length;
        	// Integer division puts any odd leftover at the bottom or right: 151 rows give
        	// marginRows 4, filling rows 4..154 and leaving 5 empty rows below. Inputs larger than
        	// 160x96 give a negative margin and the copy throws ArrayIndexOutOfBoundsException.
        	int marginRows = (160-rows)/2;
        	int marginCols = (96-cols)/2;
        	
        	for (int i = marginRows; i < marginRows + rows; i++) {
        		for (int j = marginCols; j < marginCols + cols; j++)
        			paddedImage[i][j] = imageOriginal[i-marginRows][j-marginCols];
        	}
    		return paddedImage;
    	} else
    		return paddedImage;
	}
    
	/**
	 * Runs one training pass on unpadded calSoftHoG features, stores the wrapped model in the
	 * field, scores it on 1000 positive and 5000 negative test files, and returns it as svm_model,
	 * so SVMModel is a subtype of svm_model.
	 */
	public svm_model train(Configuration conf, String posDir, String negDir, 
			             int maxPosSamples, int maxNegSamples) throws IOException {
		ArrayList<String> allPosSamples = DirVistor.listImFiles(conf, posDir);
		ArrayList<String> allNegSamples = DirVistor.listImFiles(conf, negDir);
		ArrayList<String> hardPosSamples = new ArrayList<String>();
		ArrayList<String> hardNegSamples = new ArrayList<String>();
		ArrayList<String> posSamplesUsed = genSamples(allPosSamples, hardPosSamples, maxPosSamples);
		
		//calculate the hog of the positive samples
		double[][] hogsPos = new double[posSamplesUsed.size()][];
		for (int i = 0; i < posSamplesUsed.size(); i++) {	
			String fileName = posSamplesUsed.get(i);
			MyImage image = new MyImage();
			FileSystem fs = FileSystem.get(conf);
			FSDataInputStream input = fs.open(new Path(fileName));		
			image.loadFromStream(input);
			input.close();
			
			short[][] im = image.getGrayLattice();
			hogsPos[i] = HoGOperator.calSoftHoG(16, 16, 8, 16, 8, 9, im);
		}
		
		ArrayList<String> negSamplesUsed = genSamples(allNegSamples, hardNegSamples, maxNegSamples);
		
		double[][] hogsNeg = new double[negSamplesUsed.size()][];
		for (int i = 0; i < negSamplesUsed.size(); i++) {
			String fileName = negSamplesUsed.get(i);
			MyImage image = new MyImage();
			FileSystem fs = FileSystem.get(conf);
			FSDataInputStream input = fs.open(new Path(fileName));		
			image.loadFromStream(input);
			input.close();
			
			short[][] im = image.getGrayLattice();
			hogsNeg[i] = HoGOperator.calSoftHoG(16, 16, 8, 16, 8, 9, im);
		}
		
		loadSamples(hogsPos, hogsNeg);       
		// hogsPos[0] requires at least one positive sample; loadSamples already set this same
		// value.
		param.gamma = 1.0 / hogsPos[0].length;
		model = new SVMModel(svm.svm_train(problem, param));
		
		errorRate(conf, "/Users/sampleuser/LST/test/pos", "/Users/sampleuser/LST/test/neg_96X160", 
        		      1000, 5000);
		return model;
	}

	/**
	 * Each round samples files, computes block HoGs, retrains, scores on the training vectors
	 * themselves, and keeps the misclassified samples as the hard set for the next round. The
	 * returned model is the one from the last round; with rounds of 0 it is whatever the field
	 * already held.
	 */
	public svm_model iterativeTrain(Configuration conf, String posDir, String negDir, 
			                        int maxPosSamples, int maxNegSamples, int rounds) throws IOException {
		ArrayList<String> allPosSamples = DirVistor.listImFiles(conf, posDir);
		ArrayList<String> allNegSamples = DirVistor.listImFiles(conf, negDir);
		ArrayList<String> hardPosSamples = new ArrayList<String>();
		ArrayList<String> hardNegSamples = new ArrayList<String>();
		
		for (int round = 0; round < rounds; round++) {
			System.out.printf("\nround:%d", round);
			
			ArrayList<String> posSamplesUsed = genSamples(allPosSamples, hardPosSamples, maxPosSamples);
			double[][] hogsPos = HoGOperator.calBlocksHoG(conf, posSamplesUsed, blocks, 9);
		
			ArrayList<String> negSamplesUsed = genSamples(allNegSamples, hardNegSamples, maxNegSamples);
			double[][] hogsNeg = HoGOperator.calBlocksHoG(conf, negSamplesUsed, blocks, 9);
		
			loadSamples(hogsPos, hogsNeg);       
			param.gamma = 1.0 / hogsPos[0].length;
			model = new SVMModel(svm.svm_train(problem, param));
		
			errorRate(hogsPos, hogsNeg);
		
			ArrayList<Integer> hardSamples = findHardSamples(0.3);
		
			hardPosSamples.clear();
			hardNegSamples.clear();
			// Indices below the positive count point into posSamplesUsed; the rest are shifted, so
			// with 2000 positives index 2005 maps to negSamplesUsed.get(5). findHardSamples
			// returns only negatives, so in practice only hardNegSamples fills.
			for (int i = 0; i < hardSamples.size(); i++) {
				if (hardSamples.get(i) < posSamplesUsed.size())
					hardPosSamples.add(posSamplesUsed.get(hardSamples.get(i)));
				else
					hardNegSamples.add(negSamplesUsed.get(hardSamples.get(i) - posSamplesUsed.size()));
			}
		}
		return model;
	}
	
	/**
	 * Writes a single record with key 0, which HoGSVMDetector.load reads back as the first record.
	 */
	public void saveModel(Configuration conf, String modelFile) throws IOException {
		FileSystem fs = FileSystem.get(conf);
		SequenceFile.Writer writer = SequenceFile.createWriter(fs, conf, 
				new Path(modelFile), LongWritable.class,	SVMModel.class);
		writer.append(new LongWritable(0), model);
		writer.close();
	}
	
	/**
	 * A positive decision value puts a sample on the label-1 side, so only negatives scored as
	 * positive are collected, in problem order.
	 */
	public ArrayList<Integer> findHardSamples(double dist){
		ArrayList<Integer> hardSamples = new ArrayList<Integer>();
		
		int samples = problem.l;
		int correct = 0;
		
		for (int i = 0; i < samples; i++) {
			double decVal = model.predictVal(problem.x[i]);
			// negative samples classified as positive
			if (decVal>0&&problem.y[i]<0) {
				hardSamples.add(i);
				if (hardSamples.size() > maxHardSamples)
					break;
			}
		}
		System.out.printf("\ntotal samples:%d hardsamples:%d,rate:%.4f\n",
				problem.l, hardSamples.size(), (double)correct/problem.l);
		return hardSamples;
	}
	
	/**
	 * Every feature becomes a node, zeros included, with 1-based ascending indices as libsvm
	 * expects; a 4-value vector becomes nodes 1..4. All vectors are read with the length of the
	 * first positive, so a shorter one throws and a longer one is truncated.
	 */
	private void loadSamples(double[][] posSamples, double[][] negSamples) {		
		int dim = posSamples[0].length;
		problem.l = posSamples.length + negSamples.length;
		problem.x = new svm_node[problem.l][];
		problem.y = new double[problem.l];
		param.gamma = 1.0 / dim;
		
		for (int i = 0; i < posSamples.length; i++) {
			svm_node[] x = new svm_node[dim];
			for (int j = 0; j < dim; j++) {
				x[j] = new svm_node();
				x[j].index = j + 1;
				x[j].value = posSamples[i][j];
			}
			problem.x[i] = x;
			problem.y[i] = 1;
		}
		for (int i = 0; i < negSamples.length; i++) {
			svm_node[] x = new svm_node[dim];
			for (int j = 0; j < dim; j++) {
				x[j] = new svm_node();
				x[j].index = j + 1;
				x[j].value = negSamples[i][j];
			}
			problem.x[i + posSamples.length] = x;
			problem.y[i + posSamples.length] = -1;
		}
	}
	
	/**
	 * With local false, only the second branch runs; it needs at least six arguments (positive
	 * dir, negative dir, positive count, negative count, rounds, model file), and a non-numeric
	 * count throws NumberFormatException.
	 */
	public static void main(String[] args) throws IOException {
		boolean local = false;
		if(local)
		{
			HoGBlocks blocks = new HoGBlocks();
			blocks.load(new Configuration(), 
					      "/Users/sampleuser/blocks.data");

			GlobalHoGSVMTrainer trainer = new GlobalHoGSVMTrainer(blocks);
			String modelFile = "/Users/sampleuser/svmmodelsofghog.data";
	        trainer.train(new Configuration(), "/Users/sampleuser/LST/train/pos_96X160", 
					                           "/Users/sampleuser/LST/train/neg_96X160",
					                           2000, 10000);
			trainer.saveModel(new Configuration(), modelFile);
		}
		else
		{
			GlobalHoGSVMTrainer trainer = new GlobalHoGSVMTrainer();
			
			String posDir =args[0];
			String negDir =args[1];
			int posSamples = Integer.parseInt(args[2]), negSamples = Integer.parseInt(args[3]);
			int rounds = Integer.parseInt(args[4]);
			String modelFile = args[5];
			
	        trainer.train(new Configuration(), posDir, negDir, posSamples, negSamples);
			trainer.saveModel(new Configuration(), modelFile);
		}
	}

}
