/*
 * Trains a cascade of boosted SVM stages on Hadoop, one stage per call of the training loop.
 * Positive and negative sample lists are written to shared list files, and the SVM training job
 * and the booster both read them from there. Each stage runs the SVM job, then boosts until the
 * tuned stage's false rate falls under the limit, and then appends the stage to the cascade. Each
 * stage's hard samples, topped up with other samples, become the next stage's lists. `init` must
 * run before `train`, because it loads the full sample pools and writes the first lists.
 */
package com.mitabex.cv.LST.svm;

import com.mitabex.cv.svm.SVMModel;
import com.mitabex.cv.utility.DirVistor;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.GenericOptionsParser;

public class ParallelCascadeSVMTrainer {
	
	String posDir;
	String negDir;
	String weightPath;
	String lstPath;
	String resultPath;
	String predictPath;
	String usedLstPath;
		
	int startPosIndex;
	int startNegIndex;
	int maxPosNum;
	int maxNegNum;
	int boostStep = 1;
	int totalSamples;
	
	String svmModelPath;
	String modelScorePath;
	
	String posListPath;
	String negListPath;
	
	/**
	 * Current round's sample lists. They stay null until `init`, and each boosting round replaces
	 * them; `tune` scores the stage against them.
	 */
	ArrayList<String> posSamples = null;
	ArrayList<String> negSamples = null;
	
	ArrayList<String> allPosSamples;
	ArrayList<String> allNegSamples;
	
	/**
	 * `minDetectionRate` and `tuneStep` are passed to each stage's `tune`, and a stage is accepted
	 * only once its tuned false rate is below `maxFalseRate`.
	 */
	double minDetectionRate = 0.99;
	double maxFalseRate = 0.75;
	double tuneStep = 0.10;
	
	CascadeModel cascadeModel = new CascadeModel();
	
	/**
	 * Writes the model IDs of every stage's best models, in cascade order, as a single
	 * comma-separated line, for example "4,17,9".
	 */
	private void saveUsedLSTs(Configuration conf) throws IOException {
		FileSystem fs = FileSystem.get(conf);
		FSDataOutputStream output = fs.create(new Path(usedLstPath));
		
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
				output));
		
		 ArrayList<BoostedSVMs> cascaded = cascadeModel.cascadedSVMs;
		 
		 ArrayList<Integer> usedLSTIDs = new ArrayList<Integer>();
		 
		 for (BoostedSVMs stageModel : cascaded) {
			 for (SVMModel model : stageModel.bestModels) {
				 usedLSTIDs.add(model.modelID);
			 }
		 }
		
		for(int i = 0; i < usedLSTIDs.size(); i++) {
			writer.write(String.format("%d", usedLSTIDs.get(i)));
			if(i != usedLSTIDs.size() - 1) {
				writer.write(",");
			}
		}
		
		writer.close();
		output.close();
	}	
	
	/**
	 * This is a substring test, not equality: it returns true when any selected entry contains
	 * `item`.
	 */
	private boolean included(ArrayList<String> set, String item) {
		
		for(int i = 0; i < set.size(); i++)
		{
			if(set.get(i).contains(item)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Builds up to `maxSamples` entries: first hard samples, then other samples from the full
	 * pool. For example, with 3 hard samples, a max of 5 and a random start of 1, the hard picks
	 * are indices 1, 2 and 0, and two more are then drawn from `allSamples`.
	 */
	private ArrayList<String> genSamples(ArrayList<String> allSamples, ArrayList<String> hardSamples, int maxSamples) {
		
		ArrayList<String> samplesSelected = new ArrayList<String>();
		
		int toSelect = Math.min(hardSamples.size(), maxSamples);
		
		// With an empty hard list this start is 0 and the loop below does not run, so the modulo
		// never divides by zero.
		int start = (int) (Math.random() * hardSamples.size());
		
		for(int i = 0; i < toSelect; i++) {
			samplesSelected.add(hardSamples.get((start++) % hardSamples.size()));
		}
		
		int easySamples = maxSamples - toSelect;
		
		int selected = 0;
		
		start = (int) (Math.random() * allSamples.size());
		
		int tried = 0;
		// `tried` limits the scan to one pass over the pool, so if too few new samples remain,
		// fewer than `maxSamples` are returned.
		while(selected < easySamples && tried < allSamples.size()) {
			
			// This skips pool entries already picked, so a hard sample is not added twice.
			// Duplicates inside `hardSamples` itself are not checked.
			if(!included(samplesSelected, allSamples.get((start) % allSamples.size()))) {
				samplesSelected.add(allSamples.get((start) % allSamples.size()));
				selected++;
			}
			
			tried++;
			start++;
		}
		
		return samplesSelected;
	}
	
	private void nextRoundSamples(Configuration conf, ArrayList<String> hardPosSamples, ArrayList<String> hardNegSamples) throws IOException {
		
		posSamples = genSamples(allPosSamples, hardPosSamples, maxPosNum);
		negSamples = genSamples(allNegSamples, hardNegSamples, maxNegNum);
		
		// This overwrites the list files that the next `trainSVM` call reads.
		outputSampleList(conf, posSamples, negSamples);
	}
	
	private void genInitalSamples(Configuration conf) throws IOException {
		// The first round takes a fixed window of the directory listing, starting at the start
		// index, rather than hard samples.
		posSamples = DirVistor.listImFiles(conf, posDir, startPosIndex, maxPosNum);
		negSamples = DirVistor.listImFiles(conf, negDir, startNegIndex, maxNegNum);
		
		outputSampleList(conf, posSamples, negSamples);
	}
	
	private void loadAllSamples(Configuration conf) throws IOException {
		allPosSamples = DirVistor.listImFiles(conf, posDir);
		allNegSamples = DirVistor.listImFiles(conf, negDir);
	}
	
	private void init(Configuration conf) throws IOException {
		loadAllSamples(conf);
		genInitalSamples(conf);		
	}	

	private void outputList(Configuration conf, ArrayList<String> files, String fileName) throws IOException {
		FileSystem fs = FileSystem.get(conf);
		FSDataOutputStream output = fs.create(new Path(fileName));
		
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
				output));
		
		for(int i = 0; i < files.size(); i++) {
			String file = files.get(i);
			
			writer.write(file);
			
			// Entries are separated by newlines, with no newline after the last one.
			if(i != files.size() - 1) {
				writer.write("\n");
			}
		}
		
		writer.close();
		output.close();
	}
	
	private void outputSampleList(Configuration conf, ArrayList<String> posFiles, ArrayList<String> negFiles) throws IOException {
		outputList(conf, posFiles, posListPath);
		outputList(conf, negFiles, negListPath);		
	}
	
	private void saveResult(Configuration conf, String fileName) throws IOException {
		cascadeModel.save(conf, fileName);
	}
	
	/**
	 * Each iteration adds one stage. The cascade is saved after every stage, so a partial cascade
	 * survives if a later stage fails.
	 */
	public void train(Configuration conf, int stages) throws IOException {
		
		for(int i = 0; i < stages; i++) {
						
			trainSVM(conf);
			runBoost(conf);
			
			saveResult(conf, "/detection/human/train/train/cascade-result.data");
		}		
	}	
	
	public void runBoost(Configuration conf) throws IOException {
		ParallelSVMBooster booster = new ParallelSVMBooster();
		
		booster.conf = conf;
		booster.lstPath = lstPath;
		booster.posDirVerify = posDir;
		booster.negDirVerify = negDir;
		booster.weightPath = weightPath;
		booster.lstPath = lstPath;
		booster.resultPath = resultPath;
		booster.posListFile = posListPath;
		booster.negListFile = negListPath;
		// This points to the reduce output file written by the `trainSVM` job into `svmModelPath`.
		booster.svmModelPath = svmModelPath + "/" + "part-r-00000";
		booster.modelScorePath = modelScorePath;
		booster.usedLSTPath = usedLstPath;
		booster.resultPath = resultPath;
		
		booster.init();
		
		BoostedSVMs boostedModel = null;
		
		// keep boosting until the tuned stage's false rate drops below maxFalseRate
		do {
			// Each pass runs `boostStep` further boosting rounds on the same booster, so the stage
			// keeps growing until the false-rate test passes.
			booster.run(boostStep);
			boostedModel = booster.boosted;
			
			boostedModel.tune(posSamples, negSamples, minDetectionRate, tuneStep);
			
			if(boostedModel.falseRate < maxFalseRate) {
				break;
			}
		} while(true);
		
		// The hard samples are read only after the accepted round, so the next stage's lists come
		// from the final tuned model.
		cascadeModel.addNewStage(booster.boosted);
		
		nextRoundSamples(conf, booster.boosted.posHardSamples, booster.boosted.negHardSamples);
			
		System.out.printf("models %d", booster.boosted.bestModels.size());
	}	
	
	/**
	 * This runs the Hadoop SVM job over the current list files, using 8×8 half-cell sizes and
	 * 9-element HoG cells. Its output directory is what `runBoost` reads.
	 */
	public void trainSVM(Configuration conf) {
		ParallelSVMTrainer trainer = new ParallelSVMTrainer();
		
		trainer.cellHalfHeight = 8;
		trainer.cellHalfWidth = 8;
		trainer.cellHoGLength = 9;
				
		trainer.lstPath = lstPath;
		trainer.modelPath= svmModelPath;
		trainer.posListFile = posListPath;
		trainer.negListFile = negListPath;
		trainer.usedLSTFile = usedLstPath;
		
		trainer.runJob(conf);
	}	
	
	public static void main(String[] args) throws IOException {

		ParallelCascadeSVMTrainer trainer = new ParallelCascadeSVMTrainer();
		
		boolean local = false;
		
		// Standard Hadoop options in `args` are applied to the Configuration before any paths are
		// used.
		GenericOptionsParser parser = new GenericOptionsParser(args);
		Configuration conf = parser.getConfiguration();
		
		String posDir = "";
		String negDir = "";
		
		// `local` selects which path set and sample caps to use. The cluster branch trains 10
		// stages with up to 500 samples per class, while the local branch trains 1 stage with up
		// to 20 and also saves a copy of the result.
		if(local) {
			trainer.lstPath = "/Users/sampleuser/lined_lsts_hogged_200_5.data";
			posDir = "/Users/sampleuser/LST/train/pos_96X160";
			negDir = "/Users/sampleuser/LST/train/neg_96X160";
			trainer.posDir = posDir;
			trainer.negDir = negDir;
			trainer.posListPath = "/Users/sampleuser/LST/train/posList.data";
			trainer.negListPath = "/Users/sampleuser/LST/train/negList.data";
			trainer.svmModelPath = "/Users/sampleuser/LST/train/output2";
			trainer.usedLstPath = "/Users/sampleuser/LST/train/usedLSTs.data";
			trainer.weightPath = "/Users/sampleuser/LST/train/weight-samples.data";
			trainer.modelScorePath = "/Users/sampleuser/LST/train/model-scores";
			trainer.resultPath = "/Users/sampleuser/LST/train/boosted-result";
			trainer.startPosIndex = 0;
			trainer.maxPosNum = 20;
			trainer.startNegIndex = 0;
			trainer.maxNegNum = 20;
			trainer.init(conf);		
			trainer.train(conf, 1);
			
			trainer.saveResult(conf, "/Users/sampleuser/cascade-result.data");			
		} else {
			trainer.lstPath = "/detection/human/lsts_hogged_200_5.data";
			posDir = "/detection/human/train/train/pos";
			negDir = "/detection/human/train/train/neg_96X160";
			trainer.posDir = posDir;
			trainer.negDir = negDir;
			trainer.posListPath = "/detection/human/train/train/posList.data";
			trainer.negListPath = "/detection/human/train/train/negList.data";
			trainer.svmModelPath = "/detection/human/train/train/output2";	
			trainer.usedLstPath = "/detection/human/train/train/usedLSTs.data";
			trainer.weightPath = "/detection/human/train/train/weight-samples.data";
			trainer.modelScorePath = "/detection/human/train/train/model-scores";
			trainer.resultPath = "/detection/human/train/train/boosted-result";
			trainer.startPosIndex = 0;
			trainer.maxPosNum = 500;
			trainer.startNegIndex = 0;
			trainer.maxNegNum = 500;
			trainer.init(conf);		
			trainer.train(conf, 10);	
		}

	}

}
