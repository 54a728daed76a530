package com.mitabex.cv.hog.svm;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Random;

import javax.imageio.ImageIO;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mitabex.cv.TestImages;
import com.mitabex.cv.LST.detector.Ocurrence;

public class HoGSVMDetectorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a HoG-SVM trained on figures finds the figure in the last window of a larger scene; the boxes kept lie on it */
	@Test
	public void detectsTheFigureInTheLastWindowOfAScene() throws Exception {
		Random r = new Random(9);
		File pos = tmp.newFolder("pos"), neg = tmp.newFolder("neg");
		for (int i = 0; i < 12; i++) {
			TestImages.figure(new File(pos, i + ".jpg"), 96, 160, r);
			TestImages.clutter(new File(neg, i + ".jpg"), 96, 160, r);
		}
		Configuration conf = new Configuration();
		GlobalHoGSVMTrainer trainer = new GlobalHoGSVMTrainer();
		// The default trainer is built without blocks, unlike the one that takes converted
		// HoGBlocks.
		trainer.train(conf, pos.getPath(), neg.getPath(), 12, 12);
		File model = new File(tmp.getRoot(), "model.data"), blocks = tmp.newFile("blocks.data");
		trainer.saveModel(conf, model.getPath());
		try (PrintWriter out = new PrintWriter(blocks)) {
			// The one block is the 32 x 32 square at the window's corner; bounds are inclusive.
			out.println("0,0,31,31");
		}

		// the figure at row 40, column 20 of a 120 x 200 scene: the last window of the scan at step 5
		File figure = new File(tmp.getRoot(), "figure.png"), scene = new File(tmp.getRoot(), "scene.png");
		TestImages.figure(figure, 96, 160, r);
		// A 200-row by 120-column scene leaves a 160 x 96 window 40 rows and 24 columns of travel;
		// at step 5 the last column reached is 20.
		BufferedImage fig = ImageIO.read(figure), im = new BufferedImage(120, 200, BufferedImage.TYPE_INT_RGB);
		// The background takes the figure's corner colour, so pasting the figure adds no edge
		// along its border.
		TestImages.canvas(im, new java.awt.Color(fig.getRGB(0, 0))).drawImage(fig, 20, 40, null);
		TestImages.write(im, scene);

		HoGSVMDetector detector = new HoGSVMDetector();
		detector.load(conf, model.getPath(), blocks.getPath());
		// the colour HoG of a window scores lower than the grey HoG the model learned: shift the bias as the main does
		detector.model.rho[0] -= 0.32;
		ArrayList<Ocurrence> found = detector.detect(scene.getPath());
		boolean atFigure = false;
		for (Ocurrence o : found) {
			// The scan must land exactly on the pasted figure at scale 1.
			atFigure |= o.getScale() == 1 && o.getRow() == 40 && o.getCol() == 20;
			if (!o.isToDelete())
				assertTrue(o.getCenterRowInOrig() + "," + o.getCenterColInOrig(),
						Math.abs(o.getCenterRowInOrig() - 120) + Math.abs(o.getCenterColInOrig() - 68) < 50);
		}
		assertTrue(atFigure);
	}
}
