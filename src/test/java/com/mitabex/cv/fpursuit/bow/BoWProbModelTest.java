package com.mitabex.cv.fpursuit.bow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mitabex.cv.TestImages;
import com.mitabex.cv.db.Corel5K.Evaluator;
import com.mitabex.cv.utility.DirVistor;

/**
 * Checks colour tagging and the evaluator built on its printed output.
 */
public class BoWProbModelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a blue, a yellow and a green test image tagged with the colour words of sky and sun; the evaluator finds sky on one of its two images */
	@Test
	public void tagsImagesByTheirColourWordsAndEvaluatesTheTags() throws Exception {
		File dict = tmp.newFile("colorDict.data"), modelFile = tmp.newFile("part-r-00000");
		ArrayList<String> words = new ArrayList<String>();
		// The bin is r*25 + g*5 + b on levels 0..4: blue (0,0,4) = 4, yellow (4,4,0) = 120, green
		// (0,4,0) = 20.
		for (int bin : new int[] { 4, 120, 20 }) { // blue, yellow, green of the 5x5x5 histogram
			double[] word = new double[125];
			word[bin] = 1;
			// Stripping brackets and spaces from Arrays.toString leaves one comma-separated word
			// per line.
			words.add(Arrays.toString(word).replaceAll("[\\[\\] ]", ""));
		}
		Files.write(dict.toPath(), words);
		Files.write(modelFile.toPath(), Arrays.asList("sky,0,0.9000,1.0000,0.4000", "sun,1,0.9000,1.0000,0.4000"));
		// the evaluator takes an image line by "/User", the image id between "//" and ".jpeg"
		File testIms = tmp.newFolder("Users", "test-ims");
		Color[] colours = { Color.BLUE, Color.YELLOW, Color.GREEN };
		for (int i = 0; i < 3; i++) {
			BufferedImage im = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
			TestImages.canvas(im, colours[i]);
			TestImages.write(im, new File(testIms, (2000 + i) + ".jpeg"));
		}

		BoWProbModel model = new BoWProbModel();
		model.loadColorModel(new Configuration(), modelFile.getPath());
		// The private method is found by its declared name, spelled as it stands. Renaming either
		// side makes getDeclaredMethod throw.
		Method loadDict = BoWProbModel.class.getDeclaredMethod("laodColorDict", String.class);
		loadDict.setAccessible(true);
		loadDict.invoke(model, dict.getPath());
		ArrayList<String> ims = new ArrayList<String>();
		DirVistor.listImgFiles(testIms.getPath() + "/", ims);
		// testColor prints its tags, so stdout is captured. It is restored in finally so a failure
		// cannot leave later tests writing into the buffer.
		PrintStream stdout = System.out;
		ByteArrayOutputStream tags = new ByteArrayOutputStream();
		System.setOut(new PrintStream(tags, true));
		try {
			for (String im : ims) {
				System.out.printf("\n\n%s tags:", im);
				model.testColor(im);
			}
		} finally {
			System.setOut(stdout);
		}
		String result = tags.toString();
		// Green matches no word, so 2002 gets a header and no tag line. (?s) lets . run across the
		// newlines.
		assertTrue(result, result.matches("(?s).*2000.jpeg tags:\ntag:sky,gain:0.6000\n\n.*2001.jpeg tags:\ntag:sun,gain:0.6000\n\n.*2002.jpeg tags:"));

		// the evaluator cuts the image id of a tag file at the length of "file:/Users/imageresearch/Corel5K/test-tags/"
		int pad = 44 - "file:".length() - tmp.getRoot().getPath().length() - 2;
		// A root too long to pad skips the check instead of failing it.
		assumeTrue(pad > 0);
		File testTags = tmp.newFolder(new String(new char[pad]).replace('\0', 't'));
		Files.write(new File(testTags, "2000.txt").toPath(), Arrays.asList("sky"));
		Files.write(new File(testTags, "2001.txt").toPath(), Arrays.asList("sun"));
		Files.write(new File(testTags, "2002.txt").toPath(), Arrays.asList("grass", "sky"));
		File resultFile = tmp.newFile("tags_using_color.txt");
		Files.write(resultFile.toPath(), tags.toByteArray());
		Evaluator evaluator = new Evaluator();
		evaluator.parseResult(resultFile.getPath());
		evaluator.loadGroundDB(testTags.getPath());
		ByteArrayOutputStream stat = new ByteArrayOutputStream();
		System.setOut(new PrintStream(stat, true));
		try {
			evaluator.stat();
		} finally {
			System.setOut(stdout);
		}
		// sky: precision 1, recall 1/2; sun: 1 and 1; grass is never given
		assertEquals("\nprec:1.0000,recall:0.7500\n", stat.toString());
	}

	/** a tag or an image id is met only whole: "bear" is not "polar bear", image 2000 is not 12000 */
	@Test
	public void evaluatorMatchesWholeTagsAndIds() {
		ArrayList<String> set = new ArrayList<String>(Arrays.asList("polar bear", "12000"));
		Evaluator evaluator = new Evaluator();
		// contain matches only whole entries, never parts of a tag or an id.
		assertFalse(evaluator.contain(set, "bear"));
		assertFalse(evaluator.contain(set, "2000"));
		assertTrue(evaluator.contain(set, "12000"));
	}
}
