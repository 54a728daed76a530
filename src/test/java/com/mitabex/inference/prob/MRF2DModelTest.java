/*
 * Tests that the model restores a 12 by 12 binary square with three flipped pixels, by parsing the
 * A(row,column)=value lines its dump prints.
 */
package com.mitabex.inference.prob;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class MRF2DModelTest {
	/** belief propagation over the 4-neighbour grid takes back single flipped pixels of a binary square */
	@Test
	public void denoisesABinarySquare() {
		short[][] clean = new short[12][12], noisy = new short[12][12];
		for (int i = 3; i < 9; i++)
			for (int j = 3; j < 9; j++)
				clean[i][j] = noisy[i][j] = 1;
		// One flip inside the square, two in the background.
		noisy[5][6] = 0;
		noisy[1][1] = 1;
		noisy[10][4] = 1;
		MRF2DModel mrf = new MRF2DModel();
		mrf.createSites(12, 12);
		mrf.setObserveration(noisy);
		mrf.run(5);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// dump prints to System.out, so output is captured here and restored in finally.
		System.setOut(new PrintStream(printed));
		try {
			mrf.dump();
		} finally {
			System.setOut(out);
		}
		Matcher m = Pattern.compile("A\\((\\d+),(\\d+)\\)=(\\d);").matcher(printed.toString());
		int count = 0;
		while (m.find()) {
			// Printed indices are 1-based: A(6,7) checks clean[5][6].
			int i = Integer.parseInt(m.group(1)) - 1, j = Integer.parseInt(m.group(2)) - 1;
			assertEquals("A(" + (i + 1) + "," + (j + 1) + ")", clean[i][j], Integer.parseInt(m.group(3)));
			count++;
		}
		// All 144 sites must be printed.
		assertEquals(144, count);
	}
}
