/*
 * Trains one-versus-one texture SVMs for every pair of registered categories and records the label
 * list for later parsing. Each category's position in the order of addCategory calls becomes its
 * index in the model file names. For that reason, all categories must be added before train and
 * save run. setModelDir must be called before train, or the file paths begin with null.
 */
package com.mitabex.cv.parser;

import com.mitabex.cv.hog.svm.GHoGSVMTrainer;
import com.mitabex.cv.utility.FileUtility;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;

public class ModelLearner {

	// category information
	ArrayList<String> sampleDirs = new ArrayList<String>();
	ArrayList<String> labelNames = new ArrayList<String>();

	// other parameters
	String modelDir = null;

	public void setModelDir(String dirName) {
		this.modelDir = dirName;
	}

	public void addCategory(String labelName, String sampleDir) {
		this.labelNames.add(labelName);
		this.sampleDirs.add(sampleDir);
	}

	// implementation for the model trainer

	public void train() throws IOException {
		// train each svm
		for (int i = 0; i < this.labelNames.size(); i++) {
			// For three categories this trains pairs 0-1, 0-2 and 1-2, using category i's
			// directory as positive samples and j's as negative; ParserImp.loadParser rebuilds the
			// same order.
			for (int j = i + 1; j < this.labelNames.size(); j++) {
				GHoGSVMTrainer svmTrainer = new GHoGSVMTrainer();
				String posDir = this.sampleDirs.get(i);
				String negDir = this.sampleDirs.get(j);
				svmTrainer.trainForTexture(new Configuration(), posDir, negDir, 100, 100);
				String modelFileName = String.format("%s/%d-%d.model", this.modelDir, i, j);
				svmTrainer.saveModel(new Configuration(), modelFileName);
			}
		}
	}

	public void save(String fileName) throws IOException {
		// save the labels and the model dir to a file
		ArrayList<String> lines = new ArrayList<String>();
		// Labels are joined with commas, so a label that contains a comma would split into two
		// when it is read back.
		String line = "";
		for (int i = 0; i < this.labelNames.size(); i++) {
			line += this.labelNames.get(i);
			if (i != this.labelNames.size() - 1) {
				line += ",";
			}
		}
		lines.add(line);
		lines.add(this.modelDir);
		FileUtility.saveLinesToFile(new Configuration(), fileName, lines);
	}

	public static void main(String[] args) throws IOException {
		ModelLearner learner = new ModelLearner();
		learner.setModelDir("/Users/tester/LST");
		learner.addCategory("qng", "/Users/tester/fashion/texture/texture-qng");
		learner.addCategory("tw", "/Users/tester/fashion/texture/texture-tw");
		learner.addCategory("xsh", "/Users/tester/fashion/texture/texture-xsh");
		learner.train();
		learner.save("/Users/tester/LST/texture-model.data");
	}
}
