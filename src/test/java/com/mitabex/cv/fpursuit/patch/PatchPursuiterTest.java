/*
 * Tests patch features on seeded figure and clutter images of 96x160 drawn into a temporary
 * folder. savePool loads positives and negatives into a PatchPursuiter, cuts patches at four
 * places and saves them as a pool. The pool then feeds either the MapReduce scorer over a sample
 * database, or PatchSVM, which trains on the patches' scores and is checked on one new figure and
 * one new clutter image. Two more tests set PatchRespTable and the lam tables directly.
 */
package com.mitabex.cv.fpursuit.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mitabex.cv.TestImages;
import com.mitabex.cv.LST.io.TrainDBMaintainer;
import com.mitabex.cv.scorer.ParallelScorer;
import com.mitabex.cv.svm.SVMModel;
import com.mitabex.cv.utility.MyImage;

public class PatchPursuiterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** patches cut from a figure, saved as a pool, scored by the MapReduce job on a sample database: a line a patch, figures closer than clutter */
	@Test
	public void scoresThePoolOnTheSampleDatabase() throws Exception {
		// Six figures and six clutter images, each set from its own seed, give 12 samples, so a
		// line holds an id and 12 label, score pairs.
		File pos = draw("pos", true, 6, 1), neg = draw("neg", false, 6, 2);
		File pool = savePool(pos, neg);
		File db = new File(tmp.getRoot(), "sample.db");
		TrainDBMaintainer maintainer = new TrainDBMaintainer(db.getPath());
		maintainer.uploadDir(pos.getPath(), true);
		maintainer.uploadDir(neg.getPath(), false);
		maintainer.flushDB();
		Configuration conf = new Configuration();
		conf.set("patch.file", pool.getPath());
		File out = new File(tmp.getRoot(), "scores");
		new ParallelScorer().run(conf, db.getPath(), out.getPath());

		List<String> lines = Files.readAllLines(new File(out, "part-r-00000").toPath());
		// Four lines: the test expects one patch from each of the four places.
		assertEquals(4, lines.size());
		for (int i = 0; i < lines.size(); i++) {
			String[] f = lines.get(i).split(",");
			assertEquals(i, Integer.parseInt(f[0]));
			assertEquals(1 + 2 * 12, f.length);
			double posSum = 0, negSum = 0;
			// Pairs start at field 1, label then score; expecting the lower sum on the figures
			// treats the scores as distances.
			for (int j = 1; j < f.length; j += 2)
				if (f[j].equals("1")) posSum += Double.parseDouble(f[j + 1]);
				else negSum += Double.parseDouble(f[j + 1]);
			assertTrue(lines.get(i), posSum < negSum);
		}
	}

	/** the SVM learns on the scores of each image (not one cached for all), and tells a new figure from new clutter */
	@Test
	public void svmOnThePatchScoresTellsFiguresFromClutter() throws Exception {
		File pos = draw("pos", true, 10, 3), neg = draw("neg", false, 10, 4);
		PatchSVM svm = new PatchSVM();
		svm.loadPatches(savePool(pos, neg).getPath());
		SVMModel model = svm.train(new Configuration(), pos.getPath(), neg.getPath(), 10, 10);
		// Both calls draw into the same test folder: f0.jpg from seed 5 and c0.jpg from seed 6.
		File test = draw("test", true, 1, 5);
		draw("test", false, 1, 6);
		assertEquals(1, model.predictLabel(scores(svm.patches, new File(test, "f0.jpg"))));
		assertEquals(-1, model.predictLabel(scores(svm.patches, new File(test, "c0.jpg"))));
	}

	/** the response table holds 2000 images: a sample with an id past 1000 is scored too */
	@Test
	public void scoresSamplesWithIdsPast1000() {
		PursuitablePatchFea patch = new PursuitablePatchFea(0.0d, 4.0d, 0.0d, 4.0d, 10, 4);
		PatchMap image = new PatchMap();
		image.setImageID(1500);
		// PatchRespTable is used statically, so the finally block puts back EMPTY_FLAG and later
		// tests see no stray entry.
		PatchRespTable.put(patch.getPatchID(), 1500, 0.5);
		try {
			assertEquals(0.5, patch.score(image), 0);
		} finally {
			PatchRespTable.put(patch.getPatchID(), 1500, PatchRespTable.EMPTY_FLAG);
		}
	}

	/** an average response past the whole lam table takes its last lam (4 entries: the step of two missed it) */
	@Test
	public void responsesPastTheTableTakeTheLastLam() {
		PursuitablePatchFea patch = new PursuitablePatchFea(0.0d, 4.0d, 0.0d, 4.0d, 10, 4);
		patch.setLams(new double[] { 0, 1, 2, 3 });
		patch.setLzs(new double[] { 0, 0.1, 0.2, 0.3 });
		patch.setExps(new double[] { 0.1, 0.2, 0.3, 0.4 });
		assertEquals(3, patch.estimate(0.9).getLam(), 0);
	}

	/**
	 * Writes n images named f<i> or c<i> from one seeded Random and returns the folder, so the
	 * same seed always gives the same images.
	 */
	private File draw(String dir, boolean figures, int n, long seed) throws Exception {
		File folder = new File(tmp.getRoot(), dir);
		Random r = new Random(seed);
		for (int i = 0; i < n; i++)
			if (figures) TestImages.figure(new File(folder, "f" + i + ".jpg"), 96, 160, r);
			else TestImages.clutter(new File(folder, "c" + i + ".jpg"), 96, 160, r);
		return folder;
	}

	/**
	 * Cuts patches from the loaded images at four places and saves them to pool.data in the
	 * temporary folder; later scores come from these patches.
	 */
	private File savePool(File pos, File neg) throws Exception {
		PatchPursuiter pursuiter = new PatchPursuiter();
		pursuiter.loadData(pos.getPath(), neg.getPath());
		ArrayList<PursuitablePatchFea> patches = new ArrayList<PursuitablePatchFea>();
		int[][] places = { { 16, 32 }, { 48, 24 }, { 72, 40 }, { 120, 24 } };
		for (int[] place : places)
			patches.addAll(pursuiter.extractSamplePatches(place[0], place[1], 2, 2, 1));
		File pool = new File(tmp.getRoot(), "pool.data");
		PursuitablePatches.save(patches, pool.getPath());
		return pool;
	}

	/**
	 * One score per patch, in pool order, on the image's colour lattice; this is the vector the
	 * SVM model predicts on.
	 */
	private double[] scores(ArrayList<PursuitablePatchFea> patches, File image) throws Exception {
		MyImage im = new MyImage();
		im.loadFromFile(image);
		double[] scores = new double[patches.size()];
		for (int j = 0; j < scores.length; j++)
			scores[j] = patches.get(j).score(im.getColorLattice());
		return scores;
	}
}
