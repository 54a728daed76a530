/*
 * Tests MSER detection on drawn disks and on a random lattice. The first test writes a dark and a
 * bright graded disk side by side and checks that each polarity puts every region's centroid on
 * its own disk. The second calls findRegions directly and checks the region tree's links, its area
 * bookkeeping and the rules that stable regions keep, with a descriptor function that returns
 * zeros. The third checks that MSERExtractor gives nothing for a missing file after a successful
 * read.
 */
package com.midadex.isimilar.feature.mser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MSERDetectorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** dark on bright finds the dark disk only, bright on dark the bright one only */
	@Test
	public void eachPolarityFindsItsOwnShape() throws Exception {
		BufferedImage image = new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.GRAY);
		g.fillRect(0, 0, 120, 60);
		// Radii shrink from 20 to 11 so each smaller disk paints over the centre; the shade grows
		// 10 per step, from 128 to 38 for the dark disk and from 127 to 217 for the bright one.
		for (int r = 20; r > 10; r--) {
			int shade = 10 * (20 - r);
			g.setColor(new Color(128 - shade, 128 - shade, 128 - shade));
			g.fillOval(30 - r, 30 - r, 2 * r, 2 * r);
			g.setColor(new Color(127 + shade, 127 + shade, 127 + shade));
			g.fillOval(90 - r, 30 - r, 2 * r, 2 * r);
		}
		File file = new File(tmp.getRoot(), "disks.jpg");
		ImageIO.write(image, "jpg", file);

		for (boolean bright : new boolean[] {false, true}) {
			MSERDetector detector = new MSERDetector(bright);
			detector.extract(file.getPath());
			assertTrue(detector.getMSERRegions().size() > 0);
			for (Region region : detector.getMSERRegions()) {
				// A delta of 1 pixel allows for JPEG artefacts.
				assertEquals(bright ? 90 : 30, region.centroidX, 1);
				assertEquals(30, region.centroidY, 1);
			}
		}
	}

	/** on a random lattice the tree holds each pixel once, its areas are the union-find's and the kept regions pass every rule */
	@Test
	public void theTreeAndTheStableRegionsKeepTheirRules() {
		Random random = new Random(3);
		int rows = 40, cols = 50;
		int[][] lattice = new int[rows][cols];
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < cols; j++)
				lattice[i][j] = (i / 8 + j / 10) % 3 * 80 + random.nextInt(40);
		int[] owner = new int[rows * cols];
		// owner receives each pixel's region index; the lambda returns 128 zeros as the
		// descriptor.
		Region[] tree = MSERDetector.findRegions(lattice, false, owner, (row, col, radius, d, oris) -> new double[128]);

		int roots = 0, stable = 0;
		for (int k = 0; k < tree.length; k++) {
			// A root is its own parent.
			Region region = tree[k], parent = tree[region.parent];
			assertEquals(region.area, region.getContainedPixels().size());
			for (int pixel : region.pixels) {
				assertEquals(k, owner[pixel]);
				// A region holds only pixels at or below its level, growing upward in grey level.
				assertTrue(lattice[pixel / cols][pixel % cols] <= region.value);
			}
			roots += region.parent == k ? 1 : 0;
			// Each non-root's parent lies at a strictly higher level and lists it as a child.
			assertTrue(region.parent == k || parent.value > region.value && parent.children.contains(region));
			// Variation is the area change across the stability window over the region's own area.
			assertEquals((float) (region.area_top - region.area_bot) / region.area, region.variation, 1e-6);
			if (region.maxstable == 1) {
				stable++;
				// A stable region has at least MIN_AREA pixels and at most half the lattice, 1000
				// of 2000.
				assertTrue(region.area >= MSERDetector.MIN_AREA && region.area <= rows * cols / 2);
				assertTrue(region.variation <= MSERDetector.MAX_VARIATION && region.variation < parent.variation);
				for (Region child : region.children)
					assertTrue(region.variation <= child.variation);
				assertEquals(128, region.siftFeat.length);
			}
		}
		// Exactly one root means the tree joins every pixel.
		assertEquals(1, roots);
		assertTrue(stable > 0);
	}

	/** an unreadable file gives no features, not those of the image read before it */
	@Test
	public void anUnreadableFileGivesNoFeatures() throws Exception {
		BufferedImage image = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		for (int r = 20; r > 10; r--) {
			g.setColor(new Color(10 * r, 10 * r, 10 * r));
			g.fillOval(30 - r, 30 - r, 2 * r, 2 * r);
		}
		File file = new File(tmp.getRoot(), "disk.jpg");
		ImageIO.write(image, "jpg", file);
		MSERExtractor extractor = new MSERExtractor();
		assertTrue(extractor.extractImage(null, file.getPath()).size() > 0);
		// none.jpg was never written; the result must be empty, not the disk's features kept from
		// the previous call.
		assertTrue(extractor.extractImage(null, new File(tmp.getRoot(), "none.jpg").getPath()).isEmpty());
	}
}
