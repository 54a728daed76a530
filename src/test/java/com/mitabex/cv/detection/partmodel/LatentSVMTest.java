package com.mitabex.cv.detection.partmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mitabex.cv.TestImages;

public class LatentSVMTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** draws a figure around (cx, cy) with its four labelled parts: head, torso and the two legs */
	static void figure(File file, int cx, int cy, Random r, PrintWriter labels, int id) throws Exception {
		BufferedImage im = new BufferedImage(310, 310, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = TestImages.canvas(im, new Color(150 + r.nextInt(100), 150 + r.nextInt(100), 150 + r.nextInt(100)));
		g.setColor(new Color(20 + r.nextInt(40), 20 + r.nextInt(40), 60 + r.nextInt(60)));
		g.fillOval(cx - 18, cy - 88, 36, 40);
		g.fillRect(cx - 30, cy - 45, 60, 80);
		g.setStroke(new BasicStroke(14));
		g.drawLine(cx - 18, cy + 35, cx - 28, cy + 100);
		g.drawLine(cx + 18, cy + 35, cx + 28, cy + 100);
		TestImages.write(im, file);
		// id, then head, torso, left leg and right leg. Their mean y is cy + 15.75, because (-68 -
		// 5 + 68 + 68) / 4 = 15.75.
		labels.printf("%d,%d,%d;%d,%d;%d,%d;%d,%d%n", id, cx, cy - 68, cx, cy - 5, cx - 23, cy + 68, cx + 23, cy + 68);
	}

	/** a label line holds as many parts as it has x,y pairs: LatentSVM's four, PartEstimator's six */
	@Test
	public void labelLinesLoadEveryPart() throws Exception {
		File labelFile = tmp.newFile("label.txt");
		try (PrintWriter labels = new PrintWriter(labelFile)) {
			// The first line holds four x,y pairs and the second holds six.
			labels.print("1,10,20;30,40;50,60;70,80\n2,1,2;3,4;5,6;7,8;9,10;11,12\n");
		}
		LabelSet labelSet = new LabelSet();
		labelSet.load(labelFile.getPath());
		assertEquals(4, labelSet.getLabelInfo("1").partLocs.size());
		assertEquals(new Point(70, 80), labelSet.getLabelInfo("1").getPartLoc(3));
		assertEquals(6, labelSet.getLabelInfo("2").partLocs.size());
		assertEquals(new Point(11, 12), labelSet.getLabelInfo("2").getPartLoc(5));
	}

	/** learns the part model from a few labelled figures, then the detector finds a new figure by it */
	@Test
	public void trainedModelFindsTheObject() throws Exception {
		Random r = new Random(11);
		File pos = tmp.newFolder("pos"), neg = tmp.newFolder("neg");
		File labelFile = new File(tmp.getRoot(), "label.txt"), cfg = new File(tmp.getRoot(), "partcfg.txt");
		try (PrintWriter labels = new PrintWriter(labelFile)) {
			for (int i = 1; i <= 6; i++)
				figure(new File(pos, i + ".jpg"), 145 + r.nextInt(21), 140 + r.nextInt(21), r, labels, i);
		}
		for (int i = 1; i <= 6; i++)
			TestImages.clutter(new File(neg, i + ".jpg"), 310, 310, r);
		try (PrintWriter out = new PrintWriter(cfg)) {
			out.print("4\n4,4,4,4\n4,4,4,4\n4,4,4,4\n4,4,4,4\n");
		}
		ModelMetaData meta = new ModelMetaData();
		meta.loadPartConfig(cfg.getPath());
		ArrayList<FeatureMapExt> negMaps = TrainingDB.loadNegFeaMaps(neg.getPath(), 6);
		ArrayList<FeatureMapExt> posMaps = TrainingDB.loadPosFeaMaps(pos.getPath(), labelFile.getPath(), cfg.getPath());
		LatentSVM lsvm = new LatentSVM(meta, posMaps, negMaps);
		// initialize() without its pictures of the filters
		Method initPartLoc = LatentSVM.class.getDeclaredMethod("initPartLoc");
		initPartLoc.setAccessible(true);
		initPartLoc.invoke(lsvm);
		lsvm.initRootFilter();
		lsvm.initPartFilter();
		lsvm.initDeformFilter();
		lsvm.initTrainingSet(6, 6);
		// the head is labelled 83.75 pixels above the mean of the parts
		assertEquals(-84, lsvm.objModel.getPart(0).toAnchorYInImg, 4);
		for (FeatureMapExt map : posMaps)
			assertTrue(lsvm.partFixedScore(map) > 0);
		// one step of the gradient descent on a negative lowers its score
		FeatureMapExt hardNeg = negMaps.get(0);
		double negBefore = lsvm.placeObjParts(hardNeg);
		// One step at rate 0.01 on a negative, labelled -1.
		lsvm.updateWeights(0.01, -1, hardNeg);
		assertTrue(lsvm.placeObjParts(hardNeg) < negBefore);

		File model = new File(tmp.getRoot(), "model.txt");
		// The stream is closed before the Detector reads the file.
		try (FileOutputStream out = new FileOutputStream(model)) {
			lsvm.objModel.saveModel(out);
		}
		File test = new File(tmp.getRoot(), "test.jpg");
		// figure() needs a label writer; this label file is never read.
		try (PrintWriter labels = new PrintWriter(new File(tmp.getRoot(), "test.txt"))) {
			figure(test, 160, 150, r, labels, 0);
		}
		ArrayList<BoundBox> boxes = new Detector(model.getPath(), cfg.getPath()).detect(test.getPath());
		assertEquals(1, boxes.size());
		// the anchor is the mean of the parts, (160, 165.75); the box reaches 40 above and 80 beside it
		assertEquals(160 - 80, boxes.get(0).left, 8);
		assertEquals(166 - 40, boxes.get(0).top, 8);
	}
}
