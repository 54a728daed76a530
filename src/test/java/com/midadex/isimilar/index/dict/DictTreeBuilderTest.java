/*
 * Writes clustered 128-dimensional points as CSV files and a guide file naming them, and has
 * DictTreeBuilder parse the guide, build and export the tree. A fresh builder then loads the
 * export, and a lookup is checked against a group center. Every point comes from one seeded
 * generator that near() and the center setup share, so the data is the same on each run.
 */
package com.midadex.isimilar.index.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DictTreeBuilderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Fixed seed, so the same centers and noise come out each time, as long as the calls are made
	 * in the same order.
	 */
	private final Random random = new Random(3);

	private double[] near(double[] center) {
		double[] point = new double[center.length];
		for (int j = 0; j < point.length; j++)
			point[j] = center[j] + random.nextGaussian();
		return point;
	}

	/**
	 * Point i lies near centers[i % centers.length], so 500 points over 10 centers give exactly 50
	 * per center. Coordinates are written with four decimals, comma-separated, one point per line.
	 */
	private File clusterFile(String name, double[][] centers, int size) throws Exception {
		File file = tmp.newFile(name);
		try (PrintWriter out = new PrintWriter(file)) {
			for (int i = 0; i < size; i++) {
				double[] point = near(centers[i % centers.length]);
				StringBuilder line = new StringBuilder();
				for (int j = 0; j < point.length; j++)
					line.append(j == 0 ? "" : ",").append(String.format("%.4f", point[j]));
				out.println(line);
			}
		}
		return file;
	}

	/**
	 * create: the file cluster of 10 far-apart groups is split into 10 leaves, the small one stays a leaf;
	 * the exported dictionary loads back and leads a point of a group to that group's leaf
	 */
	@Test
	public void createSplitsTheLargeClusterAndExportsALoadableDictionary() throws Exception {
		double[][] groups = new double[10][128];
		double[][] far = new double[1][128];
		// Group centers are uniform in [0,20) per coordinate, so two centers lie about sqrt(128 *
		// 66.7) ≈ 92 apart, against about 16 between two noisy points of one group. The far center
		// sits at 100 in every coordinate.
		for (int j = 0; j < 128; j++) {
			for (double[] g : groups)
				g[j] = 20 * random.nextDouble();
			far[0][j] = 100;
		}
		File guide = tmp.newFile("guide.txt");
		try (PrintWriter out = new PrintWriter(guide)) {
			out.println("$dim=128");
			out.println("2:2:0");
			out.println("1:2:" + clusterFile("big.data", groups, 500));
			out.println("1:2:" + clusterFile("small.data", far, 50));
		}

		DictTreeBuilder builder = new DictTreeBuilder();
		// The finally block removes the sub-cluster files even when parsing or construction
		// throws.
		try {
			builder.parseGuideFile(new FileInputStream(guide));
			builder.constructTree();
		} finally {
			// the sub-clusters are written to the working directory
			for (int i = 0; i < 10; i++)
				new File(String.format("1-%d-cluster.data", i)).delete();
		}
		// Children are expected in the order their file lines appear in the guide: big first,
		// small second.
		DictNode big = builder.getDictTree().getRoot().getChildren().get(0);
		assertEquals(500, big.getClusterSize());
		assertEquals(10, big.getChildren().size());
		for (DictNode leaf : big.getChildren())
			assertEquals(50, leaf.getClusterSize());
		assertFalse(builder.getDictTree().getRoot().getChildren().get(1).hasChildren());

		File dict = new File(tmp.getRoot(), "tree.dict");
		builder.exportDict(dict.getPath());
		DictTreeBuilder loader = new DictTreeBuilder();
		loader.loadDict(dict.getPath());
		DictTree tree = loader.getDictTree();
		// 13 nodes: the root, its two children and the ten leaves under the big one.
		assertEquals(13, tree.getTreeSize());
		DictNode leaf = tree.lookup(near(groups[4]));
		assertFalse(leaf.hasChildren());
		// A leaf's word should sit near the mean of its 50 points. Averaging 50 unit-noise vectors
		// leaves a norm of about sqrt(128 / 50) ≈ 1.6, well under 5.
		assertTrue(Point.L2Dist(leaf.getWord(), groups[4]) < 5);
	}
}
