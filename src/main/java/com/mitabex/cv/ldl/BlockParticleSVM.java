/*
 * Trains and tests a libsvm classifier whose features are particle scores. Each image file listed
 * from a Hadoop file system is loaded, scaled to 138 by 138, and scored by every loaded particle,
 * giving one distance per particle. svmTrain picks file names with genSamples, builds these
 * vectors, fills the svm_problem through loadSamples and trains with the parameters set in the
 * constructor. errorRateS builds vectors the same way from test folders, and errorRate prints
 * detection and false positive rates. The particles field must be loaded before either path runs,
 * as main does.
 */
package com.mitabex.cv.ldl;

import com.mitabex.cv.svm.SVMModel;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.MyImage;

import java.io.IOException;
import java.util.ArrayList;

import libsvm.svm;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class BlockParticleSVM {
	/**
	 * The training set is reused; each call to loadSamples replaces its contents.
	 */
	private svm_problem problem = new svm_problem();
	private svm_parameter param = new svm_parameter();
	/**
	 * The order of particles fixes the feature layout: feature j of every vector is the score of
	 * particle j.
	 */
	BlockParticles particles = new BlockParticles();
	
	public BlockParticleSVM(){
        // default values
        param.svm_type = svm_parameter.C_SVC;
        // Sets up a linear C-SVC with cost 1 and stopping tolerance 1e-3. Degree, gamma and coef0
        // only affect other kernels, and probability 0 means no probability model is trained.
        // nr_weight 0 with empty arrays gives both classes the same cost.
        param.kernel_type = svm_parameter.LINEAR;
        param.degree = 3;
        param.gamma = 0;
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
	 * Matches by substring, not equality: an item counts as present when any selected name
	 * contains it.
	 */
	private boolean included(ArrayList<String> set, String item){
		for(int i = 0; i < set.size(); i++)
			if(set.get(i).contains(item))
				return true;
		return false;	
	}
	
	private ArrayList<String> genSamples(
			ArrayList<String> allSamples,
			ArrayList<String> hardSamples,
			int maxSamples){
		ArrayList<String> samplesSelected = new ArrayList<String>();
		// Hard samples come first, read cyclically from a random start; svmTrain and errorRateS
		// pass empty hard lists, so nothing is taken here for them.
		int toSelect = Math.min(hardSamples.size(), maxSamples);
		int start = (int)(Math.random() * hardSamples.size());
		for(int i = 0; i < toSelect; i++){
			samplesSelected.add(hardSamples.get(start++ % hardSamples.size()));
		}
		
		int easySamples = maxSamples - toSelect;
		int selected = 0;
		int tried = 0;
		start = (int)(Math.random()*allSamples.size());
		// Fills the rest with a contiguous run through allSamples from a random start, wrapping
		// around and stopping after one full pass. For example, 5 files, 3 wanted and start 4 give
		// indices 4, 0, 1. With fewer files than wanted, the result is simply shorter.
		while(selected < easySamples && tried < allSamples.size()){
			if(included(samplesSelected, allSamples.get(start % allSamples.size()))){
				;
			}
			else{
				samplesSelected.add(allSamples.get(start % allSamples.size()));
				selected++;
			}
			tried++;
			start++;
		}
		return samplesSelected;
	}
	
	
	private void loadSamples(double[][] posSamples, double[][] negSamples){
		// The feature length comes from the first positive row, so at least one positive sample is
		// required and every row is treated as having this length.
		int dim = posSamples[0].length;
		problem.l = posSamples.length + negSamples.length; // set the number of training data
		problem.x = new svm_node[problem.l][];	   // feature nodes
		problem.y = new double[problem.l];		   // target values
		param.gamma = 1.0/ dim;
		for(int i = 0; i < posSamples.length; i++){
			svm_node[] x = new svm_node[dim];
			for(int j = 0;j<dim;j++)
			{
				x[j] = new svm_node();
				// libsvm feature indices start at 1, so feature j is stored under index j+1.
				x[j].index = j+1;
				x[j].value = posSamples[i][j];
			}
			problem.x[i] = x;
			problem.y[i] = 1;
		}
		
		for(int i = 0; i < negSamples.length; i++){
			svm_node[] x = new svm_node[dim];
			for(int j = 0;j<dim;j++)
			{
				x[j] = new svm_node();
				x[j].index = j+1;
				x[j].value = negSamples[i][j];
			}
			// Negatives are placed after all positives and labelled -1, while positives are
			// labelled 1.
			problem.x[i+posSamples.length] = x;
			problem.y[i+posSamples.length] = -1;
		}
	}
	
	/**
	 * load the samples and train the SVM
	 */
	public SVMModel svmTrain(Configuration conf, String posDir, int maxPosSamples,
			String negDir, int maxNegSamples) throws IOException{
		ArrayList<String> allPosSamples = DirVistor.listImFiles(conf, posDir);
		ArrayList<String> allNegSamples = DirVistor.listImFiles(conf, negDir);
		ArrayList<String> hardPosSamples = new ArrayList<String>();
		ArrayList<String> hardNegSamples = new ArrayList<String>();
		
		/**
		 * 1, generate positive samples
		 */
		ArrayList<String> posSamplesUsed = genSamples(
				allPosSamples, hardPosSamples, maxPosSamples);
		// Holds one feature vector per selected file, each as long as the list of loaded
		// particles.
		double[][] hogsPos = new double[posSamplesUsed.size()][];
		for(int i = 0; i < posSamplesUsed.size(); i++){
			String fileName = posSamplesUsed.get(i);
			System.out.println(fileName);
			MyImage image = new MyImage();
			FileSystem fs     = FileSystem.get(conf);
			FSDataInputStream input = fs.open(new Path(fileName));
			image.loadFromStream(input);
			input.close();
			short[][][] im = image.getColorLattice();
			ArrayList<BlockParticle> parts = particles.getParticles();
			double[] hog = new double[parts.size()];
			for(int j = 0; j < hog.length; j++){
				// Offsets 0,0 place each particle at its own stored position within the 138 by 138
				// scaled image.
				hog[j] = parts.get(j).score(0, 0, im, 138, 138);
			}
			hogsPos[i] = hog;
			if(hogsPos[i] == null)
				System.out.println("no hog calculated");
		}
		
		/**
		 * negative samples
		 */
		ArrayList<String> negSamplesUsed = genSamples(
				allNegSamples, hardNegSamples, maxNegSamples);
		// Negatives go through the same loading and scoring as positives, so both classes share
		// one feature layout.
		double[][] hogsNeg = new double[negSamplesUsed.size()][];
		for(int i = 0; i < negSamplesUsed.size(); i++){
			String fileName = negSamplesUsed.get(i);
			System.out.println(fileName);
			MyImage image = new MyImage();
			FileSystem fs     = FileSystem.get(conf);
			FSDataInputStream input = fs.open(new Path(fileName));
			image.loadFromStream(input);
			input.close();
			short[][][] im = image.getColorLattice();
			ArrayList<BlockParticle> parts = particles.getParticles();
			double[] hog = new double[parts.size()];
			for(int j = 0; j < hog.length; j++){
				hog[j] = parts.get(j).score(0, 0, im, 138, 138);
			}
			hogsNeg[i] = hog;
			if(hogsNeg[i] == null)
				System.out.println("no hog calculated");
		}
		
		loadSamples(hogsPos, hogsNeg);
		param.gamma = 1.0/hogsPos[0].length;
		// svm_train reads problem and param together, so loadSamples must run before this call;
		// the trained result is wrapped in SVMModel.
		SVMModel model = new SVMModel(svm.svm_train(problem, param));
		return model;
	}
	
	/**
	 * calculate error rates for the SVM
	 * @throws IOException 
	 * 
	 */
	private void errorRateS(SVMModel model, Configuration conf, String posTestDir, 
			String negTestDir, int posNum, int negNum,
			int top, int left, int cellSize, int cellRows, int cellCols, int cellLen) throws IOException{
		
        ArrayList<String> allPosSamples = DirVistor.listImFiles(conf, posTestDir);
		ArrayList<String> allNegSamples = DirVistor.listImFiles(conf, negTestDir);
		ArrayList<String> hardPosSamples = new ArrayList<String>();
		ArrayList<String> hardNegSamples = new ArrayList<String>();
		
		/**
		 * 1, generate positive samples
		 */
		ArrayList<String> posSamplesUsed = genSamples(
				allPosSamples, hardPosSamples, posNum);
		double[][] hogsPos = new double[posSamplesUsed.size()][];
		for(int i = 0; i < posSamplesUsed.size(); i++){
			String fileName = posSamplesUsed.get(i);
			MyImage image = new MyImage();
			FileSystem fs     = FileSystem.get(conf);
			FSDataInputStream input = fs.open(new Path(fileName));
			image.loadFromStream(input);
			input.close();
			short[][][] im = image.getColorLattice();
			ArrayList<BlockParticle> parts = particles.getParticles();
			double[] hog = new double[parts.size()];
			for(int j = 0; j < hog.length; j++){
				hog[j] = parts.get(j).score(0, 0, im, 138, 138);
			}
			hogsPos[i] = hog;
		}
		
		/**
		 * negative samples
		 */
		ArrayList<String> negSamplesUsed = genSamples(
				allNegSamples, hardNegSamples, negNum);
		double[][] hogsNeg = new double[negSamplesUsed.size()][];
		for(int i = 0; i < negSamplesUsed.size(); i++){
			String fileName = negSamplesUsed.get(i);
			System.out.println(fileName);
			MyImage image = new MyImage();
			FileSystem fs     = FileSystem.get(conf);
			FSDataInputStream input = fs.open(new Path(fileName));
			image.loadFromStream(input);
			input.close();
			short[][][] im = image.getColorLattice();
			ArrayList<BlockParticle> parts = particles.getParticles();
			double[] hog = new double[parts.size()];
			for(int j = 0; j < hog.length; j++){
				hog[j] = parts.get(j).score(0, 0, im, 138, 138);
			}
			hogsNeg[i] = hog;
		}
		
		errorRate(model, hogsPos, hogsNeg);
		
	}
	
	private void errorRate(SVMModel model, 
			double[][] posSamples, double[][] negSamples){
		// posRate counts positives classified as 1, and falseRate counts negatives classified as
		// 1.
		double posRate = 0;
		double falseRate = 0;
		for(int i = 0; i < posSamples.length; i++)
			if(model.predictLabel(posSamples[i]) == 1)
				posRate ++;
		
		for(int i = 0; i < negSamples.length; i++)
			if(model.predictLabel(negSamples[i]) == 1)
				falseRate ++;
		
		// Each rate is a count divided by its set size; for example, 900 of 1000 positives gives
		// dr 0.9000. An empty set prints NaN, because 0.0 divided by 0 in double arithmetic is
		// NaN.
		System.out.printf("\ndr:%.4f, fp:%.4f", 
				posRate / posSamples.length, 
				falseRate/negSamples.length);

	}
	
	public static void main(String args[]) throws IOException{
		// Loads the particles and a stored model, then evaluates the model on up to 1000 positive
		// and 2000 negative test files.
		BlockParticleSVM svm = new BlockParticleSVM();
		
		//load the particles
		svm.particles.loadFromLocal("/Users/sampleuser/MyCV/car-model.data");
		
		//load the svm model
		SVMModel model = SVMModel.loadModel(
				new Configuration(), "/Users/sampleuser/VOC/car-svm-part.model");
		
		//test the svm
		svm.errorRateS(model, new Configuration(), "/Users/sampleuser/VOC/cropped/car", 
				"/Users/sampleuser/LST/train/neg_96X160", 
				1000,
				2000, 
				9,9,8,15,15,9);
	}

}
