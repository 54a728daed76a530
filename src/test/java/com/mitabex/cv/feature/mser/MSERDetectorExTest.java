/*
 * Draws two dark shapes and a white disk on a gray 200x150 image, blurs it with a 5x5 box filter,
 * writes it as PNG and runs the detector on the file. Every region must have its centroid in one
 * shape's box, within 1.5 pixels of that box's centre. All of the region's pixels must lie inside
 * the box grown by 3, and it must carry a unit-norm 128-bin SIFT vector. Each shape also needs one
 * region covering over three quarters of its box.
 */
package com.mitabex.cv.feature.mser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MSERDetectorExTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a dark disk, a dark bar and a white disk on a gray ground, edges softened: each is found, and nothing else */
	@Test
	public void findsTheDrawnShapesWhereTheyAre() throws Exception {
		Rectangle[] shapes = {new Rectangle(30, 40, 40, 40), new Rectangle(120, 30, 50, 30), new Rectangle(120, 90, 30, 30)};
		BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(200, 200, 200));
		g.fillRect(0, 0, 200, 150);
		g.setColor(new Color(30, 30, 30));
		g.fillOval(shapes[0].x, shapes[0].y, shapes[0].width, shapes[0].height);
		g.fill(shapes[1]);
		g.setColor(Color.WHITE);
		g.fillOval(shapes[2].x, shapes[2].y, shapes[2].width, shapes[2].height);
		float[] box = new float[25];
		// The weights sum to 1, so flat areas keep their gray; the blur spreads each edge by two
		// pixels.
		Arrays.fill(box, 1 / 25f);
		File file = new File(tmp.getRoot(), "shapes.png");
		ImageIO.write(new ConvolveOp(new Kernel(5, 5, box), ConvolveOp.EDGE_NO_OP, null).filter(image, null), "png", file);

		MSERDetectorEx detector = new MSERDetectorEx();
		detector.extract(file.getPath());
		ArrayList<Region> regions = detector.getMSERRegions();

		boolean[] found = new boolean[shapes.length];
		for (Region region : regions) {
			int shape = 0;
			// Stops at the first box holding the centroid; a value of shapes.length means no box
			// holds it.
			while (shape < shapes.length && !shapes[shape].contains(region.centroidX, region.centroidY))
				shape++;
			assertTrue("a region away from the shapes at " + region.centroidX + "," + region.centroidY, shape < shapes.length);
			Rectangle around = new Rectangle(shapes[shape]);
			around.grow(3, 3);
			assertEquals(around.getCenterX(), region.centroidX, 1.5);
			assertEquals(around.getCenterY(), region.centroidY, 1.5);
			for (int pixel : region.getContainedPixels())
				assertTrue(around.contains(detector.indexToSubs(pixel).y, detector.indexToSubs(pixel).x));
			double norm = 0;
			for (double bin : region.siftFeat)
				norm += bin * bin;
			assertEquals(128, region.siftFeat.length);
			assertEquals(1, norm, 1e-9);
			// A disk fills pi/4 of its box, about 0.785: for the 40x40 disk that is about 1257 of
			// 1600 pixels, above the 1200 bound.
			found[shape] |= region.area > shapes[shape].width * shapes[shape].height * 0.75;
		}
		assertTrue(found[0] && found[1] && found[2]);
	}
}
