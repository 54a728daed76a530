/*
 * Builds a sample database of three figures and three clutter images, then pools a block HoG
 * template from the figure files. The template is written as one line of the file that
 * ParallelLSTScorer reads through the lst.file setting. The scorer's single output line must hold
 * the template id followed by a label, Gabor score and HoG score for each sample, positives first.
 * The same configuration is then pointed at a second file for ParallelLSTVectorScorer, whose
 * output must have one line per sample.
 */
package com.mitabex.cv.LST.scorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.LST.io.SampleDBs;
import com.mitabex.cv.utility.DirVistor;

public class ParallelLSTScorerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * a template whose block HoG is pooled from the figures scores every figure of the sample database above every clutter
	 * image, one line a template with label, Gabor and HoG score of each sample; the vector scorer writes one line a sample
	 */
	@Test
	public void scoresTheTemplatesOnTheSampleDatabase() throws Exception {
		File dir = tmp.getRoot();
		// 3 figures, 3 clutter images and no mislabeled ones, so ids 0 to 2 are positives and ids
		// 3 to 5 are negatives.
		String db = SampleDBs.make(dir, new Random(4), 3, 3, 0);
		ArrayList<String> figures = new ArrayList<String>();
		DirVistor.listImgFiles(new File(dir, "pos").getPath(), figures);
		Configuration conf = new Configuration();
		// The template is pooled from the very figures it is later expected to score above the
		// clutter.
		double[] hog = HoGOperator.averagePoolBlockHoG(conf, figures, 40, 28, 79, 67, 9);
		File lined = new File(dir, "lsts.data"), sketch = new File(dir, "sketch.data");
		try (PrintWriter out = new PrintWriter(lined)) {
			out.print("0,2,9,36,40,28,79,67,48,50,0,4.9,24.7,4.6,30,60,4,4.9,24.7,4.6");
			for (double v : hog)
				out.printf(",%.4f", v);
			out.println();
		}
		try (PrintWriter out = new PrintWriter(sketch)) {
			out.print("1\n2,9\n48,50,0,4.9,24.7,4.6,1,1,1,1,1,1,1,1,1\n30,60,4,4.9,24.7,4.6,1,1,1,1,1,1,1,1,1\n");
		}

		conf.set("lst.file", lined.getPath());
		new ParallelLSTScorer().run(conf, db, new File(dir, "scores").getPath());
		// Sample i owns fields 1+3i (label), 2+3i (Gabor) and 3+3i (HoG). The positives therefore
		// have HoG scores at fields 3, 6 and 9, and the negatives start at field 10, with HoG
		// scores at 12, 15 and 18.
		String[] line = Files.readAllLines(new File(dir, "scores/part-r-00000").toPath()).get(0).split(",");
		assertEquals("template 0, then label, Gabor and HoG score of 6 samples", 1 + 6 * 3, line.length);
		assertEquals("0", line[0]);
		double lowestFigure = 1;
		for (int i = 0; i < 3; i++) {
			assertEquals("1", line[1 + 3 * i]);
			assertEquals("-1", line[10 + 3 * i]);
			lowestFigure = Math.min(lowestFigure, Double.parseDouble(line[3 + 3 * i]));
		}
		for (int i = 0; i < 3; i++)
			assertTrue(line[12 + 3 * i] + " < " + lowestFigure, Double.parseDouble(line[12 + 3 * i]) < lowestFigure);

		conf.set("lst.file", sketch.getPath());
		new ParallelLSTVectorScorer().run(conf, db, new File(dir, "vectors").getPath());
		List<String> vectors = Files.readAllLines(new File(dir, "vectors/part-r-00000").toPath());
		assertEquals(6, vectors.size());
		for (int i = 0; i < 6; i++) {
			String[] v = vectors.get(i).split(",");
			assertEquals(String.valueOf(i), v[0]);
			// 16 * 8 * 36 = 4608 HoG values, plus the id and two bases, gives 4611 fields.
			assertEquals("image id, 2 bases and the window's soft HoG", 1 + 2 + 16 * 8 * 36, v.length);
		}
	}
}
