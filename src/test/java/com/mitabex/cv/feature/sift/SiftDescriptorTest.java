package com.mitabex.cv.feature.sift;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mitabex.cv.TestImages;
import com.mitabex.cv.utility.DistUtl;
import com.mitabex.cv.utility.MyImage;

/**
 * Checks that the descriptor ignores quarter turns and still tells the figure from clutter.
 */
public class SiftDescriptorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static short[][] gray(File file) throws Exception {
		MyImage image = new MyImage();
		image.loadFromFile(file);
		return image.getGrayLattice();
	}

	/** turned by its major orientation, the descriptor of a patch matches the patch turned by quarters, not another patch */
	@Test
	public void describesTurnedPatchesAlike() throws Exception {
		Random r = new Random(13);
		File figure = new File(tmp.getRoot(), "figure.png"), clutter = new File(tmp.getRoot(), "clutter.png");
		TestImages.figure(figure, 81, 81, r);
		TestImages.clutter(clutter, 81, 81, r);
		// turned starts as im itself. Each turn builds a fresh array, so im is never written.
		short[][] im = gray(figure), turned = im;
		SiftDescriptor sift = new SiftDescriptor();
		double[] d = sift.calFeature(im, 40, 40, 30, 4, 8);
		// the figure's edges are upright: one of the turns brings its major gradient to angle 0
		for (int quarter = 1; quarter <= 3; quarter++) {
			// next[i][j] = turned[j][80 - i] turns 81x81 by a quarter. (40,40) maps to itself, so
			// the descriptor's centre stays put.
			short[][] next = new short[81][81];
			for (int i = 0; i < 81; i++)
				for (int j = 0; j < 81; j++)
					next[i][j] = turned[j][80 - i];
			turned = next;
			double dist = DistUtl.L2Dist(d, sift.calFeature(turned, 40, 40, 30, 4, 8));
			assertTrue(quarter + ": " + dist, dist < 1e-6);
		}
		double other = DistUtl.L2Dist(d, sift.calFeature(gray(clutter), 40, 40, 30, 4, 8));
		// Clutter must lie well away, so the zero distances above cannot come from a descriptor
		// that is the same for every patch.
		assertTrue("" + other, other > 0.5);
	}
}
