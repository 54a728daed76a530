/*
 * Runs the general colour bag-of-words scorer on three two-colour images. The images are uploaded
 * with TrainDBMaintainer. The dictionary holds two 125-bin words, each with a single bin set.
 * ParallelGeneralBoWScorer.main writes, for each word, the number of patches of each image that
 * fall on it.
 */
package com.mitabex.cv.scorer.bow;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mitabex.cv.TestImages;
import com.mitabex.cv.LST.io.TrainDBMaintainer;

public class ParallelGeneralBoWScorerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a blue, a half blue half yellow and a yellow image, four 30x30 patches each: the words blue and yellow count 4,2,0 and 0,2,4 */
	@Test
	public void countsTheColourWordsOfEachSampleImage() throws Exception {
		File dir = tmp.newFolder("allims");
		for (int i = 0; i < 3; i++) {
			BufferedImage im = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = TestImages.canvas(im, Color.BLUE);
			g.setColor(Color.YELLOW);
			// Image i has its bottom 30 * i rows yellow: none, half or all of the 60.
			g.fillRect(0, 60 - 30 * i, 60, 30 * i);
			TestImages.write(im, new File(dir, i + ".png"));
		}
		File dict = tmp.newFile("colorDict.data");
		try (PrintWriter out = new PrintWriter(dict)) {
			// blue is the bin (0,0,4), yellow (4,4,0) of the 5x5x5 histogram
			for (int bin : new int[] { 4, 120 }) {
				double[] word = new double[125];
				word[bin] = 1;
				out.println(Arrays.toString(word).replaceAll("[\\[\\] ]", ""));
			}
		}
		String db = new File(tmp.getRoot(), "train.db").getPath();
		TrainDBMaintainer maintainer = new TrainDBMaintainer(db);
		maintainer.uploadDir(dir.getPath(), false);
		maintainer.flushDB();
		File output = new File(tmp.getRoot(), "table");
		ParallelGeneralBoWScorer.main(new String[] { db, output.getPath(), dict.getPath() });

		// Each 60x60 image splits into four 30x30 patches, each all blue or all yellow, so the
		// blue counts are 4, 2, 0 and the yellow 0, 2, 4.
		assertEquals(Arrays.asList("0,-1,4.0000,-1,2.0000,-1,0.0000", "1,-1,0.0000,-1,2.0000,-1,4.0000"),
				Files.readAllLines(new File(output, "part-r-00000").toPath()));
	}
}
