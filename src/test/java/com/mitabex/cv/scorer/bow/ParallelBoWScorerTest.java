/*
 * Runs the SIFT bag-of-words scorer on a small sample database. Three images are uploaded with
 * TrainDBMaintainer. A two-word 128-value dictionary is written, and ParallelBoWScorer.main is
 * given the database, the output folder and the dictionary. The output has one row per word,
 * holding each image's count; the expected counts come from running SiftFeaExtractor on the same
 * files.
 */
package com.mitabex.cv.scorer.bow;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.midadex.isimilar.Image;
import com.midadex.isimilar.feature.SiftFeaExtractor;
import com.mitabex.cv.TestImages;
import com.mitabex.cv.LST.io.TrainDBMaintainer;

public class ParallelBoWScorerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a grey image (no SIFT key point), a figure and clutter; word 0 (all 255) is far from every descriptor, word 1 (all 0) the nearest */
	@Test
	public void countsTheSiftWordsOfEachSampleImage() throws Exception {
		File dir = tmp.newFolder("allims");
		// A uniform grey image, which yields no SIFT key point, so its counts are all zero.
		BufferedImage grey = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
		TestImages.canvas(grey, Color.GRAY);
		TestImages.write(grey, new File(dir, "0.jpg"));
		TestImages.figure(new File(dir, "1.jpg"), 120, 120, new Random(1));
		TestImages.clutter(new File(dir, "2.jpg"), 120, 120, new Random(2));
		String[] counts = new String[3];
		// counts[0] is never filled, since the grey image's expected count is written as 0.0000
		// directly.
		for (int i = 1; i < 3; i++)
			counts[i] = String.format("%.4f", (double) new SiftFeaExtractor().extract(
					new Image(Files.readAllBytes(new File(dir, i + ".jpg").toPath()))).size());
		File dict = tmp.newFile("siftDict.data");
		try (PrintWriter out = new PrintWriter(dict)) {
			for (int value : new int[] { 255, 0 }) {
				double[] word = new double[128];
				Arrays.fill(word, value);
				// Stripping brackets and spaces from Arrays.toString leaves plain comma-separated
				// values.
				out.println(Arrays.toString(word).replaceAll("[\\[\\] ]", ""));
			}
		}
		String db = new File(tmp.getRoot(), "train.db").getPath();
		TrainDBMaintainer maintainer = new TrainDBMaintainer(db);
		maintainer.uploadDir(dir.getPath(), false);
		maintainer.flushDB();

		File output = new File(tmp.getRoot(), "table");
		ParallelBoWScorer.main(new String[] { db, output.getPath(), dict.getPath() });

		// Word 0 gets no descriptor. Every descriptor lands on word 1, so its entry for each image
		// equals that image's SIFT feature count, in upload order, formatted to four decimals.
		assertEquals(Arrays.asList("0,-1,0.0000,-1,0.0000,-1,0.0000", "1,-1,0.0000,-1," + counts[1] + ",-1," + counts[2]),
				Files.readAllLines(new File(output, "part-r-00000").toPath()));
	}
}
