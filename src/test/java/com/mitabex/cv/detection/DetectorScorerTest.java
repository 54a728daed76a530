/*
 * Draws a figure and a 200x240 clutter scene, then pastes the figure's pixels into the scene at
 * row 24, column 40. Four patch features are built from the figure's own soft HoG and saved as a
 * pool, and a three-line model picking three of them is written. DetectorScorer then scans the
 * scene. The test expects 154 window records, with the best one on the pasted figure scoring 6.
 */
package com.mitabex.cv.detection;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mitabex.cv.TestImages;
import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.detection.patchmodel.PatchScorer;
import com.mitabex.cv.fpursuit.patch.PursuitablePatchFea;
import com.mitabex.cv.fpursuit.patch.PursuitablePatches;
import com.mitabex.cv.utility.MyImage;

public class DetectorScorerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a patch model of a figure, loaded from a feature pool and a model file, scores the scan windows of a scene highest where the figure is */
	@Test
	public void theWindowOnTheFigureScoresHighest() throws Exception {
		Random r = new Random(9);
		File figureFile = new File(tmp.getRoot(), "figure.png"), sceneFile = new File(tmp.getRoot(), "scene.png");
		TestImages.figure(figureFile, 96, 160, r);
		TestImages.clutter(sceneFile, 200, 240, r);
		short[][][] figure = lattice(figureFile), scene = lattice(sceneFile);
		for (int c = 0; c < 3; c++)
			for (int i = 0; i < 160; i++)
				System.arraycopy(figure[c][i], 0, scene[c][i + 24], 40, 96);

		ArrayList<PursuitablePatchFea> pool = new ArrayList<PursuitablePatchFea>();
		// Tops 16, 56, 96 and 136 give four patches, each of 2x2 cells of 8 pixels at column 32,
		// with HoG taken from the figure itself.
		for (int top = 16; top < 140; top += 40) {
			PursuitablePatchFea patch = new PursuitablePatchFea(0.0d, 4.0d, -20.0d, 10.0d, 100, 100);
			patch.setTop(top);
			patch.setLeft(32);
			patch.setCellSize(8);
			patch.setRowCells(2);
			patch.setColCells(2);
			patch.setHog(HoGOperator.calSoftHoG(top, 32, 8, 2, 2, 9, figure));
			// The content is an empty 3x16x16 array, since 2 cells of 8 pixels make 16.
			patch.setContent(new short[3][16][16]);
			pool.add(patch);
		}
		File poolFile = new File(tmp.getRoot(), "pool.data"), modelFile = new File(tmp.getRoot(), "model.data");
		PursuitablePatches.save(pool, poolFile.getPath());
		try (PrintWriter out = new PrintWriter(modelFile)) {
			// the pool's patches 3, 1 and 0, as ParallelFeaPursuiter saves its pick: feaID,gain,lam,lz
			out.println("3,2.5,-5.0,-3.0");
			out.println("1,2.0,-5.0,-2.0");
			out.println("0,1.5,-5.0,-1.0");
		}
		PatchScorer scorer = new PatchScorer();
		scorer.loadModel(poolFile.getPath(), modelFile.getPath());
		DetectorScorer detector = new DetectorScorer(scorer);
		detector.loadImage(scene);
		detector.score();

		assertEquals(11 * 14, detector.records.size());
		String best = null;
		double bestScore = Double.NEGATIVE_INFINITY;
		for (String record : detector.records) {
			// The score is the fifth comma field; the four before it are compared as the window's
			// corners below.
			double score = Double.parseDouble(record.split(",")[4]);
			if (score > bestScore) {
				bestScore = score;
				best = record;
			}
		}
		assertEquals("24,40,183,135", best.substring(0, best.lastIndexOf(',')));
		// The expected 6.0 matches the sum of the three gains in the model file: 2.5 + 2.0 + 1.5.
		assertEquals(6.0, bestScore, 0.01);
	}

	/**
	 * Loads an image file and returns its colour lattice, indexed channel, row, column, as the
	 * paste above uses it.
	 */
	private short[][][] lattice(File file) throws Exception {
		MyImage image = new MyImage();
		image.loadFromFile(file);
		return image.getColorLattice();
	}
}
