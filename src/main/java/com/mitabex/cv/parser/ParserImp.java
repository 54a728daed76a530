/*
 * Classifies a gray image by pairwise SVM voting over the categories that ModelLearner wrote.
 * loadParser must run first. It reads the comma-separated labels and loads one model per category
 * pair into three parallel lists, where entry k of the model list pairs with entry k of the
 * positive and negative index lists. parser then computes one global HoG vector, lets each model
 * vote, and returns the single label with the most votes.
 */
package com.mitabex.cv.parser;

import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.svm.SVMModel;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.FileUtility;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;

public class ParserImp implements Parser {

	// category information
	ArrayList<String> categoryNames = new ArrayList<String>();
	ArrayList<SVMModel> models = new ArrayList<SVMModel>();
	ArrayList<Integer> posCategoryIndice = new ArrayList<Integer>();
	ArrayList<Integer> negCategoryIndice = new ArrayList<Integer>();

	// other parameters
	String modelDir = null;

	@Override
	public ArrayList<String> parse(short[][][] image) {
		return null;
	}

	public boolean loadParser(String modelFile, String modelDir) throws IOException {
		// load the model from the model data file
		ArrayList<String> lines = FileUtility.loadLines(new Configuration(), modelFile);
		this.modelDir = modelDir;
		// Only the first line is read; the model directory comes from the argument, not from the
		// second line that ModelLearner.save writes.
		String line = lines.get(0);
		// load category names
		StringTokenizer tokenizer = new StringTokenizer(line, ",");
		while (tokenizer.hasMoreElements()) {
			this.categoryNames.add(tokenizer.nextToken());
		}
		for (int i = 0; i < this.categoryNames.size(); i++) {
			// This uses the same i<j order as ModelLearner.train, so each file i-j lines up with
			// its index pair.
			for (int j = i + 1; j < this.categoryNames.size(); j++) {
				this.posCategoryIndice.add(i);
				this.negCategoryIndice.add(j);
				String fileName = String.format("%s/%d-%d.model", modelDir, i, j);
				SVMModel model = SVMModel.loadModel(new Configuration(), fileName);
				this.models.add(model);
			}
		}
		return true;
	}

	@Override
	public ArrayList<String> parser(short[][] image) {
		ArrayList<String> results = new ArrayList<String>();
		double[] hog = HoGOperator.calGlobalHoG(7, 5, 9, image);
		int[] votes = new int[this.categoryNames.size()];
		// vote to choose
		for (int i = 0; i < this.models.size(); i++) {
			SVMModel model = this.models.get(i);
			int label = model.predictLabel(hog);
			// A prediction of 1 credits category i of the pair; any other label credits category
			// j.
			if (label == 1) {
				votes[this.posCategoryIndice.get(i)]++;
			} else {
				votes[this.negCategoryIndice.get(i)]++;
			}
		}
		// find the index with maximum votes
		int max = -65535;
		int category = 0;
		// The strict comparison keeps the lowest index on ties, so votes 1,1,1 choose category 0.
		// An empty category list leaves votes empty, and get(0) then throws.
		for (int i = 0; i < votes.length; i++) {
			if (votes[i] > max) {
				max = votes[i];
				category = i;
			}
		}
		results.add(this.categoryNames.get(category));
		return results;
	}

	public static void main(String[] args) throws IOException {
		ParserImp parser = new ParserImp();
		parser.loadParser("/Users/tester/LST/texture-model.data", "/Users/tester/LST");
		ArrayList<String> fileNames = new ArrayList<String>();
		DirVistor.listImgFiles("/Users/tester/fashion/texture/texture-xsh/", fileNames);
		for (String fileName : fileNames) {
			MyImage image = new MyImage();
			image.loadFromFile(new File(fileName));
			short[][] im = image.getGrayLattice();
			ArrayList<String> results = parser.parser(im);
			for (String label : results) {
				System.out.println(label);
			}
		}
	}
}
