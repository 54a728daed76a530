/*
 * Draws five figures and five clutter images, adds one more figure to the negative folder, and
 * writes list files and three template lines. ParallelSVMTrainer is set up through its public
 * fields and run first. Its model output then feeds ParallelSVMBooster, which shares the same list
 * files and used-template file. After init loads one model per template, two boosting rounds run,
 * and the result, used-template and weight files are checked.
 */
package com.mitabex.cv.LST.svm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mitabex.cv.TestImages;
import com.mitabex.cv.utility.DirVistor;

public class ParallelSVMBoosterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * one HoG-SVM a template, trained in parallel on the listed samples, then two rounds of boosting: the first pick errs only on
	 * the figure listed as a negative, which then weighs most
	 */
	@Test
	public void trainsOneSVMATemplateAndBoostsThem() throws Exception {
		File dir = tmp.getRoot(), pos = tmp.newFolder("pos"), neg = tmp.newFolder("neg");
		Random r = new Random(6);
		for (int i = 0; i < 5; i++) {
			TestImages.figure(new File(pos, i + ".jpg"), 96, 160, r);
			TestImages.clutter(new File(neg, i + ".jpg"), 96, 160, r);
		}
		// This is a figure placed among the negatives. The test expects it to carry the last of
		// the eleven weights and to be the only sample the first pick gets wrong.
		TestImages.figure(new File(neg, "m.jpg"), 96, 160, r);
		Configuration conf = new Configuration();
		String posList = list(pos, "pos.files"), negList = list(neg, "neg.files");
		File lsts = new File(dir, "lsts.data"), used = new File(dir, "used.data");
		try (PrintWriter out = new PrintWriter(lsts)) {
			out.println("0,3,9,0,0,0,159,95,48,24,0,1,1,1,38,60,4,1,1,1,58,120,8,1,1,1,");
			out.println("1,2,9,0,0,0,159,95,30,70,0,1,1,1,66,70,8,1,1,1,");
			out.println("2,2,9,0,0,0,159,95,12,12,0,1,1,1,84,12,8,1,1,1,");
		}
		// The used-template file starts empty. After two rounds it must hold exactly the two
		// picked ids, joined by a comma.
		used.createNewFile();

		ParallelSVMTrainer trainer = new ParallelSVMTrainer();
		trainer.cellHalfWidth = trainer.cellHalfHeight = 8;
		trainer.cellHoGLength = 9;
		trainer.lstPath = lsts.getPath();
		trainer.modelPath = new File(dir, "svm_models").getPath();
		trainer.posListFile = posList;
		trainer.negListFile = negList;
		trainer.usedLSTFile = used.getPath();
		trainer.runJob(conf);

		ParallelSVMBooster booster = new ParallelSVMBooster();
		booster.conf = conf;
		booster.lstPath = lsts.getPath();
		booster.svmModelPath = trainer.modelPath + "/part-r-00000";
		booster.posListFile = posList;
		booster.negListFile = negList;
		booster.usedLSTPath = used.getPath();
		booster.weightPath = new File(dir, "weights.data").getPath();
		booster.modelScorePath = new File(dir, "modelScore").getPath();
		booster.resultPath = new File(dir, "boosted_svm.data").getPath();
		booster.init();
		assertEquals("a model for each template", 3, booster.modelPool.size());
		booster.run(2);

		List<String> result = Files.readAllLines(new File(booster.resultPath).toPath());
		assertEquals(2, result.size());
		String[] first = result.get(0).split(","), second = result.get(1).split(",");
		// With eleven equally weighted samples and one miss, the third field is 1/11, about
		// 0.0909.
		assertEquals("only the mislabeled figure is missed", 1.0 / 11, Double.parseDouble(first[2]), 1e-4);
		// A template picked in the first round must not be picked again in the second.
		assertNotEquals(first[0], second[0]);
		assertEquals(first[0] + "," + second[0], new String(Files.readAllBytes(used.toPath())));
		String[] weights = new String(Files.readAllBytes(new File(booster.weightPath).toPath())).split(",");
		// One weight per listed sample: 5 positives plus 6 negatives makes 11.
		assertEquals(11, weights.length);
		for (int i = 0; i < 10; i++)
			assertTrue(Double.parseDouble(weights[i]) < Double.parseDouble(weights[10]));
	}

	/**
	 * Writes the image paths found under dir, one per line, to a file named name in the temporary
	 * root, and returns that file's path.
	 */
	private String list(File dir, String name) throws Exception {
		ArrayList<String> files = new ArrayList<String>();
		DirVistor.listImgFiles(dir.getPath(), files);
		File list = new File(tmp.getRoot(), name);
		Files.write(list.toPath(), files);
		return list.getPath();
	}
}
