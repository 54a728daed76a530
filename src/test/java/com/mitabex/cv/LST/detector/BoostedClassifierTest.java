/*
 * Loads a three-stump boosted classifier from a text file through both the local and the Hadoop
 * loader, and checks that both keep the feature ids in file order. classify is then checked on
 * hand-picked value arrays, with and without an offset.
 */
package com.mitabex.cv.LST.detector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BoostedClassifierTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** stumps "feaID,weight,sign,threshold": sign 1 votes below the threshold, -1 above; positive when the votes weigh half the weights plus the offset */
	@Test
	public void weighsTheVotesOfTheStumps() throws Exception {
		File file = tmp.newFile("classifier.data");
		try (PrintWriter out = new PrintWriter(file)) {
			// Stump weights sum to 4, so without an offset a vector is positive when its votes
			// weigh at least 2. Values are matched to stumps by position, so an array has three
			// entries even though the ids are 4, 9 and 7.
			out.print("4,1.0,1,0.5\n9,2.0,-1,0.3\n7,1.0,1,10.0\n");
		}
		BoostedClassifier classifier = new BoostedClassifier();
		classifier.load(file.getPath());
		assertArrayEquals(new int[] { 4, 9, 7 }, classifier.getFeaIDs());
		BoostedClassifier fromHDFS = new BoostedClassifier();
		fromHDFS.loadFromHDFS(new Configuration(), file.getPath());
		assertArrayEquals(new int[] { 4, 9, 7 }, fromHDFS.getFeaIDs());

		// Trace: 0.2 < 0.5 votes 1; 0.1 is not above 0.3; 20 is not below 10; total 1 < 2, so
		// false.
		assertFalse("votes 1 of 4", classifier.classify(new float[] { 0.2f, 0.1f, 20f }));
		// 0.9 does not vote; 0.8 > 0.3 votes 2; 20 does not vote; total 2 ≥ 2, so true.
		assertTrue("votes 2 of 4", classifier.classify(new float[] { 0.9f, 0.8f, 20f }));
		assertFalse("2 < 2 + 0.5", classifier.classify(new float[] { 0.9f, 0.8f, 20f }, 0.5));
		// 0.2 votes 1, 0.8 votes 2 and 5 < 10 votes 1, for a total of 4 ≥ 2.5.
		assertTrue("4 >= 2 + 0.5", fromHDFS.classify(new float[] { 0.2f, 0.8f, 5f }, 0.5));
		// Two values for three stumps gives false rather than an exception.
		assertFalse("one value a stump", classifier.classify(new float[] { 0.2f, 0.8f }));
	}
}
