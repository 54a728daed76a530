package com.mitabex.cv.fpursuit.color;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Checks the colour histogram of a half-blue, half-red image.
 */
public class ColorFeaMapperTest {
	/** half blue, half red: the histogram of 5x5x5 bins holds 1/2 at blue (0,0,4) and at red (4,0,0) */
	@Test
	public void mapsAnImageToItsColourHistogram() {
		// Columns 0..2 set channel 2 and columns 3..5 set channel 0. That is 12 of the 24 pixels
		// each, so each bin gets 0.5.
		short[][][] content = new short[3][4][6];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 6; j++)
				content[j < 3 ? 2 : 0][i][j] = 255;
		ColorFeaMap map = (ColorFeaMap) new ColorFeaMapper().map(content);
		double[] expected = new double[125];
		expected[4] = 0.5;
		expected[100] = 0.5;
		for (int b = 0; b < 125; b++)
			assertEquals(expected[b], map.colorHist[b], 1e-9);
	}
}
