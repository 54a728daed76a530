/*
 * Draws three figures with twelve labelled points each and one clutter negative, then parses the
 * star config into an MObjectModel whose structure is checked. TrainHelper loads the samples, sets
 * up the deformation, and fills each part's filter with the mean from the positives. It then hands
 * the samples and the negative feature maps to ModelTrainer. The test checks part placement
 * against the labels, that one weight update lowers a negative's best score, the hard windows in
 * the negative image, and the layout of the saved model. Each sample's resources are allocated
 * before placement and released afterwards.
 */
package com.mitabex.cv.detection.mpartmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mitabex.cv.TestImages;

public class ModelTrainerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One name for each point of p, in the same order; each is written into the label line next to
	 * its point.
	 */
	static final String[] NAMES = {"躯干", "头", "左肩", "右肩", "左肘", "右肘", "左手", "右手", "左膝", "右膝", "左脚", "右脚"};

	/** a figure around (cx, cy), its twelve parts labelled as in config-star.xml */
	static void figure(File file, int cx, int cy, Random r, PrintWriter labels) throws Exception {
		// Twelve points relative to (cx, cy), index 0 being the centre itself. For example, p[6] =
		// (cx - 60, cy + 60) is the point the deformation check relies on.
		int[][] p = {{cx, cy}, {cx, cy - 80}, {cx - 32, cy - 42}, {cx + 32, cy - 42}, {cx - 52, cy + 10}, {cx + 52, cy + 10},
				{cx - 60, cy + 60}, {cx + 60, cy + 60}, {cx - 20, cy + 90}, {cx + 20, cy + 90}, {cx - 26, cy + 150}, {cx + 26, cy + 150}};
		BufferedImage im = new BufferedImage(240, 336, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = TestImages.canvas(im, new Color(190 + r.nextInt(60), 190 + r.nextInt(60), 190 + r.nextInt(60)));
		g.setColor(new Color(20 + r.nextInt(40), 20 + r.nextInt(40), 60 + r.nextInt(60)));
		g.fillOval(cx - 20, cy - 102, 40, 44);
		g.fillRect(cx - 32, cy - 50, 64, 110);
		g.setStroke(new BasicStroke(12));
		for (int s = 0; s < 2; s++) {
			// s = 0 draws the limbs through points 2, 4, 6 and 8, 10; s = 1 draws the mirrored
			// ones through 3, 5, 7 and 9, 11.
			g.drawLine(p[2 + s][0], p[2 + s][1], p[4 + s][0], p[4 + s][1]);
			g.drawLine(p[4 + s][0], p[4 + s][1], p[6 + s][0], p[6 + s][1]);
			// The legs start at cx - 20 and cx + 20, at height cy + 55.
			g.drawLine(cx + 40 * s - 20, cy + 55, p[8 + s][0], p[8 + s][1]);
			g.drawLine(p[8 + s][0], p[8 + s][1], p[10 + s][0], p[10 + s][1]);
		}
		TestImages.write(im, file);
		// A label line is the part count, then for each part its name, a fixed second field, x and
		// y, and finally the image's file name.
		labels.print(NAMES.length);
		for (int k = 0; k < NAMES.length; k++)
			labels.printf(",%s,中心,%d,%d", NAMES[k], p[k][0], p[k][1]);
		labels.println("," + file.getName());
	}

	/** the star model from the shipped config: the parts take their labelled places, a step of training lowers the negatives, the model is saved */
	@Test
	public void trainsTheStarModelOnLabelledFigures() throws Exception {
		Random r = new Random(3);
		File pos = tmp.newFolder("pos"), neg = tmp.newFolder("neg");
		File labelFile = new File(pos, "labels.txt");
		// Written as UTF-8 because the part names are not ASCII.
		try (PrintWriter labels = new PrintWriter(labelFile, "UTF-8")) {
			for (int i = 1; i <= 3; i++)
				figure(new File(pos, "p" + i + ".jpg"), 112 + 4 * i, 148 + r.nextInt(5), r, labels);
		}
		TestImages.clutter(new File(neg, "n1.jpg"), 320, 320, r);

		MObjectConfig config = new MObjectConfig();
		// The path is relative, so the test must run from the project root.
		config.parseConfig(new File("src/main/java/com/mitabex/cv/detection/mpartmodel/config-star.xml"));
		MObjectModel model = new MObjectModel(config);
		assertEquals(12, model.getPartNum());
		// Twelve parts joined by eleven links form a single tree.
		assertEquals(11, model.partLinks.size());
		assertEquals(model.rootPart, model.getPart(5).parent);
		TrainHelper helper = new TrainHelper();
		helper.objModel = model;
		helper.loadPositiveSamples(pos.getPath(), labelFile.getPath());
		helper.loadNegSamples(neg.getPath());
		assertEquals(3, helper.positivesInUse.size());
		assertEquals(1, helper.negativesInUse.size());
		helper.initDeform();
		// the left hand is labelled 60 pixels left of and 60 below the torso: 15 cells, scaled by 0.1
		assertEquals(-1.5, model.getPairDeformFilter(0, 0, 6, 0)[1], 1e-9);
		assertEquals(1.5, model.getPairDeformFilter(0, 0, 6, 0)[3], 1e-9);
		for (MPart part : model.parts) {
			double[] mean = helper.initPartFilter(part.partID, 0, helper.positivesInUse);
			// The mean is copied into the part's existing filter array in place, so the model
			// itself now holds it.
			System.arraycopy(mean, 0, model.getPartType(part.partID, 0).partFilter, 0, mean.length);
		}

		ModelTrainer trainer = new ModelTrainer();
		trainer.objModel = model;
		trainer.positivesInUse = helper.positivesInUse;
		trainer.negativesInUse = helper.negativesInUse;
		trainer.negFeaMaps = helper.negFeaMaps;
		// placing the parts from the root: the best score is that of the parts where they are placed, no lower than at the labels
		MTrainSample first = helper.positivesInUse.get(0);
		// Copies are kept because placement can change these label locations; they are restored
		// after the placement check so training starts from the labels again.
		int[] labelX = first.bestPartLocXInWin.clone(), labelY = first.bestPartLocYInWin.clone();
		// Resources are allocated before scoring and released after, the same pairing used for the
		// training samples further down.
		first.allocateRes(model);
		double atLabels = trainer.partFixedScore(first);
		double best = trainer.placeParts(first);
		assertEquals(trainer.partFixedScore(first), best, 1e-6);
		assertTrue(best >= atLabels);
		// Part 1 must be placed exactly at its labelled location.
		assertEquals(labelX[1], first.getPartLocX(1));
		assertEquals(labelY[1], first.getPartLocY(1));
		first.releaseRes();
		first.bestPartLocXInWin = labelX;
		first.bestPartLocYInWin = labelY;

		ArrayList<MTrainSample> samples = new ArrayList<MTrainSample>(helper.positivesInUse);
		samples.addAll(helper.negativesInUse);
		for (MTrainSample sample : samples)
			sample.allocateRes(model);
		MTrainSample hardNeg = helper.negativesInUse.get(0);
		double before = trainer.placeParts(hardNeg);
		// A single update over positives and negatives must report true, and the negative's best
		// placement score must then drop.
		assertTrue(trainer.updateWeights(samples, 0.1, 1));
		assertTrue(trainer.placeParts(hardNeg) < before);
		for (MTrainSample sample : samples)
			sample.releaseRes();
		// the hard windows of a negative image: the root at 6 cells from the window's corner
		ArrayList<MTrainSample> windows = trainer.findHardDetWindows(helper.negFeaMaps.get(0), 10);
		assertEquals(1, windows.size());
		assertEquals(6, windows.get(0).getPartLocX(0));

		File saved = new File(tmp.getRoot(), "model.txt");
		model.saveModel(saved.getPath());
		List<String> lines = Files.readAllLines(saved.toPath(), StandardCharsets.UTF_8);
		// 12 parts at two lines each, 11 link lines and one bias line make 36 lines, so the bias
		// sits at index 35.
		assertEquals(12 * 2 + 11 + 1, lines.size());
		// The first line holds 3 fields followed by 900 values.
		assertEquals(3 + 900, lines.get(0).split(",").length);
		assertEquals(2 + 4 * 5, lines.get(24).split(",").length);
		assertEquals(model.bias, Double.parseDouble(lines.get(35)), 1e-12);
	}
}
