/*
 * Writes five 60x60 images of red, green, blue and yellow quadrants and builds a four-word colour
 * dictionary from the folder. It then checks the dictionary file: four lines of 125 values, each
 * line one-hot, with the hot bins being those of the four colours.
 */
package com.mitabex.cv.fpursuit.bow;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mitabex.cv.TestImages;

public class ColorDictGeneratorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** images of four plain colour quadrants: the dictionary's words are the four colours' bins of the 5x5x5 histogram */
	@Test
	public void clustersThePatchHistogramsIntoTheColoursOfTheImages() throws Exception {
		Color[] colours = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
		File dir = tmp.newFolder("allims");
		for (int i = 0; i < 5; i++) {
			BufferedImage im = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = TestImages.canvas(im, Color.BLACK);
			for (int q = 0; q < 4; q++) {
				// (q + i) % 4 rotates the colours, so each colour takes each quadrant somewhere
				// across the images; q % 2 gives the column and q / 2 the row, e.g. q = 3 fills
				// (30, 30).
				g.setColor(colours[(q + i) % 4]);
				g.fillRect(q % 2 * 30, q / 2 * 30, 30, 30);
			}
			TestImages.write(im, new File(dir, i + ".png"));
		}
		File dict = new File(tmp.getRoot(), "colorDict.data");
		new ColorDictGenerator().build(dir.getPath(), dict.getPath(), 4);

		List<String> words = Files.readAllLines(dict.toPath());
		assertEquals(4, words.size());
		List<Integer> bins = new ArrayList<Integer>();
		for (String word : words) {
			String[] values = word.split(",");
			assertEquals(125, values.length);
			for (int b = 0; b < values.length; b++)
				if (Double.parseDouble(values[b]) > 0) {
					assertEquals(1.0, Double.parseDouble(values[b]), 1e-9);
					bins.add(b);
				}
		}
		// Sorted because the order of the words in the file is not checked; a bin is r * 25 + g *
		// 5 + b, so yellow (4,4,0) is 100 + 20 = 120.
		Collections.sort(bins);
		// blue (0,0,4), green (0,4,0), red (4,0,0), yellow (4,4,0)
		assertEquals(Arrays.asList(4, 20, 100, 120), bins);
	}
}
