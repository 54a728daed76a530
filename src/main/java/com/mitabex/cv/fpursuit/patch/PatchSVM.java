/*
 * Trains a linear two-class libsvm classifier whose features are patch scores: each sample image
 * is read through a Hadoop FileSystem, turned into a color lattice and scored by every loaded
 * patch, giving one feature per patch. loadPatches must run first, because train and errorRateS
 * size every feature row by the patch list. train builds positive and negative score matrices,
 * fills the shared svm_problem with labels +1 and -1, and stores the trained model in the model
 * field. errorRateS repeats the same extraction on another sample set and reports detection and
 * false-positive rates with that stored model.
 */
package com.mitabex.cv.fpursuit.patch;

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

public class PatchSVM {
	/**
	 * Filled by loadSamples on each train call; param is fixed in the constructor except for
	 * gamma, which is reset from the feature dimension.
	 */
	private svm_problem problem = new svm_problem();
	private svm_parameter param = new svm_parameter();
	int maxHardSamples = 1048575;
	SVMModel model = null;

	ArrayList<PursuitablePatchFea> patches = null;

	public PatchSVM() {

		// In libsvm, svm_type 0 is C-SVC and kernel_type 0 is the linear kernel, so C, eps,
		// shrinking and cache_size drive training here.
		this.param.svm_type = 0;
		this.param.kernel_type = 0;
		this.param.degree = 3;
		this.param.gamma = 0.0D;
		this.param.coef0 = 0.0D;
		this.param.nu = 0.5D;
		this.param.cache_size = 100.0D;
		this.param.C = 1.0D;
		this.param.eps = 0.001D;
		this.param.p = 0.1D;
		this.param.shrinking = 1;
		this.param.probability = 0;
		this.param.nr_weight = 0;
		this.param.weight_label = new int[0];
		this.param.weight = new double[0];
	}

	/**
	 * Matches by substring, so an item counts as present when any selected entry contains it, not
	 * only when one equals it.
	 */
	private boolean included(ArrayList<String> set, String item) {
		for (int i = 0; i < set.size(); i++) {
			if (set.get(i).contains(item)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes up to maxSamples hard samples, starting at a random offset and wrapping, then fills
	 * the remaining slots from allSamples in listing order, skipping entries already included.
	 * Example: 3 hard, maxSamples 5 gives the 3 hard ones plus the first 2 new easy ones. With no
	 * hard samples, start is 0 and the first loop never runs, so no modulo by zero occurs. The
	 * result can be shorter than maxSamples when allSamples runs out.
	 */
	private ArrayList<String> genSamples(ArrayList<String> allSamples, ArrayList<String> hardSamples, int maxSamples) {
		ArrayList<String> samplesSelected = new ArrayList<>();

		int toSelect = Math.min(hardSamples.size(), maxSamples);
		int start = (int) (Math.random() * hardSamples.size());
		for (int i = 0; i < toSelect; i++) {
			samplesSelected.add(hardSamples.get(start++ % hardSamples.size()));
		}
		int easySamples = maxSamples - toSelect;
		int selected = 0;

		start = 0;
		// tried caps the scan at one pass over allSamples, so the loop ends even when too few new
		// entries exist.
		for (int tried = 0; (selected < easySamples) && (tried < allSamples.size()); tried++) {
			if (!included(samplesSelected, allSamples.get(start % allSamples.size()))) {
				samplesSelected.add(allSamples.get(start % allSamples.size()));
				selected++;
			}
			start++;
		}
		return samplesSelected;
	}

	/**
	 * Feature dimension comes from the first positive row, so posSamples must be non-empty and all
	 * rows must share its length. Positives fill slots 0..P-1 with label 1, and negatives follow
	 * at offset P with label -1. Every feature is stored, including zeros.
	 */
	private void loadSamples(double[][] posSamples, double[][] negSamples) {
		int dim = posSamples[0].length;
		this.problem.l = (posSamples.length + negSamples.length);
		this.problem.x = new svm_node[this.problem.l][];
		this.problem.y = new double[this.problem.l];
		this.param.gamma = (1.0D / dim);
		for (int i = 0; i < posSamples.length; i++) {
			svm_node[] x = new svm_node[dim];
			for (int j = 0; j < dim; j++) {
				x[j] = new svm_node();
				// libsvm feature indices are 1-based, hence j + 1.
				x[j].index = (j + 1);
				x[j].value = posSamples[i][j];
			}
			this.problem.x[i] = x;
			this.problem.y[i] = 1.0;
		}
		for (int i = 0; i < negSamples.length; i++) {
			svm_node[] x = new svm_node[dim];
			for (int j = 0; j < dim; j++) {
				x[j] = new svm_node();
				x[j].index = (j + 1);
				x[j].value = negSamples[i][j];
			}
			this.problem.x[(i + posSamples.length)] = x;
			this.problem.y[(i + posSamples.length)] = -1.0;
		}
	}

	/**
	 * dr is the share of positives predicted as 1 and fp the share of negatives predicted as 1;
	 * for example, 950 of 1000 positives gives dr:0.9500.
	 */
	private void errorRate(double[][] posSamples, double[][] negSamples) {
		double posRate = 0.0D;double falseRate = 0.0D;
		for (int i = 0; i < posSamples.length; i++) {
			if (this.model.predictLabel(posSamples[i]) == 1) {
				posRate += 1.0D;
			}
		}
		for (int i = 0; i < negSamples.length; i++) {
			if (this.model.predictLabel(negSamples[i]) == 1) {
				falseRate += 1.0D;
			}
		}
		System.out.printf("\ndr:%.4f, fp:%.4f", posRate / posSamples.length,
				falseRate / negSamples.length);
	}

	/**
	 * Uses this.model, so train or an assignment to model must come first.
	 */
	private void errorRateS(Configuration conf, String posDir, String negDir, int maxPosSamples, int maxNegSamples)
			throws IOException {
		ArrayList<String> allPosSamples = DirVistor.listImFiles(conf, posDir);
		ArrayList<String> allNegSamples = DirVistor.listImFiles(conf, negDir);

		ArrayList<String> hardPosSamples = new ArrayList<>();
		ArrayList<String> hardNegSamples = new ArrayList<>();

		// With the hard list empty, selection reduces to the first maxPosSamples files in listing
		// order.
		ArrayList<String> posSamplesUsed = genSamples(allPosSamples, hardPosSamples, maxPosSamples);

		double[][] hogsPos = new double[posSamplesUsed.size()][this.patches.size()];
		for (int i = 0; i < posSamplesUsed.size(); i++) {
			String fileName = posSamplesUsed.get(i);

			MyImage image = new MyImage();
			FileSystem fs = FileSystem.get(conf);
			FSDataInputStream input = fs.open(new Path(fileName));
			image.loadFromStream(input);

			input.close();

			short[][][] im = image.getColorLattice();

			for (int j = 0; j < this.patches.size(); j++) {
				PursuitablePatchFea patch = this.patches.get(j);
				// Column j always holds the score of patch j, so feature order follows the patch
				// list and must match between training and evaluation.
				hogsPos[i][j] = patch.score(im);
			}
		}
		ArrayList<String> negSamplesUsed = this.genSamples(allNegSamples, hardNegSamples, maxNegSamples);
		double[][] hogsNeg = new double[negSamplesUsed.size()][this.patches.size()];
		for (int i = 0; i < negSamplesUsed.size(); i++) {
			String fileName = negSamplesUsed.get(i);

			MyImage image = new MyImage();
			FileSystem fs = FileSystem.get(conf);
			FSDataInputStream input = fs.open(new Path(fileName));
			image.loadFromStream(input);

			input.close();

			short[][][] im = image.getColorLattice();

			for (int j = 0; j < this.patches.size(); j++) {
				PursuitablePatchFea patch = this.patches.get(j);
				hogsNeg[i][j] = patch.score(im);
			}
		}
		errorRate(hogsPos, hogsNeg);
	}

	/**
	 * Lists both directories, selects samples, scores every image with every patch, loads the two
	 * matrices into the problem and trains. Each image stream is opened and closed inside the
	 * loop, and each file name is printed as it is processed.
	 */
	public SVMModel train(Configuration conf, String posDir, String negDir, int maxPosSamples, int maxNegSamples)
			throws IOException {
		ArrayList<String> allPosSamples = DirVistor.listImFiles(conf, posDir);
		ArrayList<String> allNegSamples = DirVistor.listImFiles(conf, negDir);

		ArrayList<String> hardPosSamples = new ArrayList<>();
		ArrayList<String> hardNegSamples = new ArrayList<>();

		ArrayList<String> posSamplesUsed = genSamples(allPosSamples, hardPosSamples, maxPosSamples);

		double[][] hogsPos = new double[posSamplesUsed.size()][this.patches.size()];
		for (int i = 0; i < posSamplesUsed.size(); i++) {
			String fileName = posSamplesUsed.get(i);
			System.out.println(fileName);
			MyImage image = new MyImage();
			FileSystem fs = FileSystem.get(conf);
			FSDataInputStream input = fs.open(new Path(fileName));
			image.loadFromStream(input);

			input.close();

			short[][][] im = image.getColorLattice();

			for (int j = 0; j < this.patches.size(); j++) {
				PursuitablePatchFea patch = this.patches.get(j);

				hogsPos[i][j] = patch.score(im);
			}
		}
		ArrayList<String> negSamplesUsed = genSamples(allNegSamples, hardNegSamples, maxNegSamples);
		double[][] hogsNeg = new double[negSamplesUsed.size()][this.patches.size()];
		for (int i = 0; i < negSamplesUsed.size(); i++) {
			String fileName = negSamplesUsed.get(i);
			System.out.println(fileName);
			MyImage image = new MyImage();
			FileSystem fs = FileSystem.get(conf);
			FSDataInputStream input = fs.open(new Path(fileName));
			image.loadFromStream(input);

			input.close();

			short[][][] im = image.getColorLattice();

			for (int j = 0; j < this.patches.size(); j++) {
				PursuitablePatchFea patch = this.patches.get(j);

				hogsNeg[i][j] = patch.score(im);
			}
		}
		loadSamples(hogsPos, hogsNeg);

		this.param.gamma = (1.0D / hogsPos[0].length);
		// The wrapped model is kept in the field for errorRateS and also returned.
		this.model = new SVMModel(svm.svm_train(this.problem, this.param));

		return this.model;
	}

	/**
	 * Replaces the patch list wholesale; its size becomes the feature dimension of later training
	 * and evaluation.
	 */
	public void loadPatches(String fileName) throws IOException {
		this.patches = PursuitablePatches.load(fileName);

	}

	/**
	 * Trains with 1000 positive and 10000 negative samples and evaluates without saving the model.
	 */
	public static void train2() throws IOException {
		PatchSVM svm = new PatchSVM();
		svm.loadPatches("/home/cloudadmin/projects/fpursuit/feature-pool-200.data");
		String posDir = "/home/cloudadmin/projects/detection/train/pos_96X160";
		String negDir = "/home/cloudadmin/projects/detection/train/neg_96X160_12180";

		int posSamples = 1000;
		int negSamples = 10000;

		svm.model = svm.train(new Configuration(), posDir, negDir, posSamples, negSamples);
		posDir = "/Users/jdoe/LST/test/pos_96X160";
		negDir = "/Users/jdoe/LST/test/neg_96X160";
		svm.errorRateS(new Configuration(), posDir, negDir, posSamples, negSamples);

	}

	/**
	 * Trains, saves the model through the Hadoop configuration, then evaluates on the test
	 * directories with the same sample caps.
	 */
	public static void train() throws IOException {
		PatchSVM svm = new PatchSVM();
		svm.loadPatches("/Users/jdoe/fpursuiter/usedPersonPatchesRandom.data");
		String posDir = "/Users/jdoe/LST/train/pos_96X160";
		String negDir = "/Users/jdoe/LST/train/neg_96X160";

		int posSamples = 2000;
		int negSamples = 10000;

		svm.model = svm.train(new Configuration(), posDir, negDir, posSamples, negSamples);
		svm.model.save(new Configuration(), "/Users/jdoe/fpursuiter/personsvm.model");
		posDir = "/Users/jdoe/LST/test/pos_96X160";
		negDir = "/Users/jdoe/LST/test/neg_96X160";
		svm.errorRateS(new Configuration(), posDir, negDir, posSamples, negSamples);

	}

	public static void main(String[] args) throws IOException {
		train();
	}

}
