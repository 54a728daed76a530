package com.mitabex.cv.classification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mitabex.cv.TestImages;
import com.mitabex.cv.cluster.Cluster;
import com.mitabex.cv.cluster.Point;

public class ClassifierTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 120x120 stripes: of its four 40x40 patches the first `vertical` vertical, the others horizontal */
	static void patches(File file, int vertical) throws Exception {
		BufferedImage im = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 120; y++)
			for (int x = 0; x < 120; x++) {
				boolean v = y < 80 && x < 80 && y / 40 * 2 + x / 40 < vertical;
				im.setRGB(x, y, ((v ? x : y) / 4) % 2 == 0 ? 0xffffff : 0);
			}
		TestImages.write(im, file);
	}

	/**
	 * each patch is the nearer of a horizontal and a vertical texture word, and the structure word of its strongest
	 * orientation; images mostly of one texture cluster together
	 */
	@Test
	public void clustersImagesByTheirTextureWords() throws Exception {
		File dict = tmp.newFile("dict.data");
		try (PrintWriter out = new PrintWriter(dict)) {
			out.println("0.25,0,0,0,0.25,0,0,0,0.25,0,0,0,0.25,0,0,0");
			out.println("0,0,0.25,0,0,0,0.25,0,0,0,0.25,0,0,0,0.25,0");
		}
		File dir = tmp.newFolder("images");
		int[] vertical = { 0, 1, 4 };
		for (int v : vertical)
			patches(new File(dir, v + ".jpg"), v);
		Classifier classifier = new Classifier(dict.getPath());
		classifier.setImageDir(dir.getPath());
		classifier.loadImages();
		classifier.classify(2);

		ArrayList<Cluster> clusters = classifier.cluster.getSubClusters();
		assertEquals(2, clusters.size());
		Set<Set<String>> groups = new HashSet<Set<String>>();
		for (Cluster cluster : clusters) {
			Set<String> names = new HashSet<String>();
			for (Point point : cluster.getPoints()) {
				String name = new File(((ImReprePoint) point).getPathName()).getName();
				names.add(name);
				// 36 structure words, then the two texture words
				if (name.equals("1.jpg")) {
					double[] words = new double[38];
					words[0] = words[36] = 0.375;
					words[9] = words[37] = 0.125;
					assertArrayEquals(words, Arrays.copyOfRange(point.getVector(), 0, 38), 1e-9);
				}
			}
			groups.add(names);
		}
		Set<Set<String>> expected = new HashSet<Set<String>>();
		expected.add(new HashSet<String>(Arrays.asList("0.jpg", "1.jpg")));
		expected.add(new HashSet<String>(Arrays.asList("4.jpg")));
		assertEquals(expected, groups);
	}
}
