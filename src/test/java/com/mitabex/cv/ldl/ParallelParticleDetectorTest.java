package com.mitabex.cv.ldl;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mitabex.cv.TestImages;
import com.mitabex.cv.LST.Configurations;
import com.mitabex.cv.LST.detector.Ocurrence;
import com.mitabex.cv.LST.io.SampleDBs;
import com.mitabex.cv.utility.MyImage;

public class ParallelParticleDetectorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * particles learned on the head and body of figures, a stump on each: over the sample database only the figure labeled
	 * negative is counted, as a false alarm; the detector finds a figure in its one window
	 */
	@Test
	public void countsTheSamplesTheParticleClassifierGetsWrong() throws Exception {
		Random r = new Random(2);
		File train = tmp.newFolder("train");
		ArrayList<String> figures = new ArrayList<String>(), clutter = new ArrayList<String>();
		for (int i = 0; i < 6; i++) {
			figures.add(new File(train, "f" + i + ".jpg").getPath());
			clutter.add(new File(train, "c" + i + ".jpg").getPath());
			TestImages.figure(new File(figures.get(i)), 96, 160, r);
			TestImages.clutter(new File(clutter.get(i)), 96, 160, r);
		}
		ModelLearner learner = new ModelLearner();
		// With cells of 8, the first block is 16 x 32 pixels at row 8, column 32, and the second
		// is 32 x 48 at row 40, column 24.
		learner.blocks.add(block(8, 32, 2, 4));
		learner.blocks.add(block(40, 24, 4, 6));
		learner.learnStrong(figures, 1);
		File particles = new File(tmp.getRoot(), "particles.data"), classifier = new File(tmp.getRoot(), "classifier.data");
		learner.saveModel(particles.getPath());

		// a stump a particle, halfway between the farthest figure and the nearest clutter image
		ArrayList<String> stumps = new ArrayList<String>();
		for (BlockParticle particle : learner.particleSet.getParticles()) {
			double farthestFigure = 0, nearestClutter = Double.MAX_VALUE;
			for (int i = 0; i < 12; i++) {
				MyImage image = new MyImage();
				image.loadFromFile(new File(i < 6 ? figures.get(i) : clutter.get(i - 6)));
				// The score is read as a distance: a figure should sit closer to its particle than
				// clutter does.
				double distance = particle.score(0, 0, image.getColorLattice());
				if (i < 6)
					farthestFigure = Math.max(farthestFigure, distance);
				else
					nearestClutter = Math.min(nearestClutter, distance);
			}
			// The threshold is written with 4 decimals, halfway across the gap, so every training
			// image falls on its own side.
			stumps.add(String.format("%d,1.0,1,%.4f", particle.getParticleID(), (farthestFigure + nearestClutter) / 2));
		}
		Files.write(classifier.toPath(), stumps);

		// figures 0 and 1, clutter 2 and 3, a figure labeled negative 4
		Configurations.map_red_input_path = SampleDBs.make(tmp.newFolder("db"), r, 2, 2, 1);
		Configurations.map_red_output_path = new File(tmp.getRoot(), "detection").getPath();
		Configuration conf = new Configuration();
		conf.set("lst.file", particles.getPath());
		conf.set("detector.model", classifier.getPath());
		new ParallelParticleDetector().run(conf);
		// One reducer writes one line: nothing is miscounted except the figure labeled negative.
		assertEquals(Arrays.asList("-1,1"), Files.readAllLines(new File(Configurations.map_red_output_path, "part-r-00000").toPath()));

		// the one window of a training figure is found, and its box drawn inside the image
		ParticleDetector detector = new ParticleDetector();
		detector.load(classifier.getPath(), particles.getPath());
		// With a bias of 0, the stumps as written decide alone.
		detector.setBias(0);
		ArrayList<Ocurrence> found = detector.detect(figures.get(0));
		assertEquals(1, found.size());
		// A 96 x 160 image fits the window only once, at row 0 and column 0.
		assertEquals(0, found.get(0).getRow() + found.get(0).getCol());
	}

	/** an image wider than the 96 columns of the window and lower than its 160 rows is padded to 160 rows, not cropped or crashed */
	@Test
	public void padsAWideLowImageToTheWindowHeight() throws Exception {
		File wide = new File(tmp.getRoot(), "wide.png");
		// This image is 120 pixels wide and 100 high.
		TestImages.write(new BufferedImage(120, 100, BufferedImage.TYPE_INT_RGB), wide);
		assertEquals(160, new ParticleDetector().loadColorImage(wide.getPath())[0].length);
		// C4ParticleDetector and EBallDetector keep all 120 columns of the image.
		assertEquals(120, new C4ParticleDetector().loadImage(wide.getPath())[0].length);
		assertEquals(120, new EBallDetector().loadImage(wide.getPath())[0].length);
	}

	/** particles saved where the default locale writes decimal commas read back to the same centroid */
	@Test
	public void readsBackParticlesSavedUnderADecimalCommaLocale() {
		Locale locale = Locale.getDefault();
		// The default locale is JVM-wide, so it is restored in finally; under GERMANY, 1.5 formats
		// as "1,5", which collides with the comma separator.
		Locale.setDefault(Locale.GERMANY);
		try {
			BlockParticle particle = new BlockParticle();
			particle.centroid = new double[] { 0.25, 1.5 };
			BlockParticles saved = new BlockParticles(), read = new BlockParticles();
			saved.addParticle(particle);
			// toLines and linesToRecs go through the same text as a saved file, without touching
			// disk.
			read.linesToRecs(saved.toLines());
			assertEquals(1.5, read.getParticles().get(0).centroid[1], 0);
		} finally {
			Locale.setDefault(locale);
		}
	}

	/**
	 * The cell size is fixed at 8, so a block covers cellRows * 8 by cellCols * 8 pixels.
	 */
	private static HoGBlock block(int top, int left, int cellRows, int cellCols) {
		HoGBlock block = new HoGBlock();
		block.top = top;
		block.left = left;
		block.cellSize = 8;
		block.cellRows = cellRows;
		block.cellCols = cellCols;
		return block;
	}
}
