package com.mitabex.cv.dict;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class SeqDictTest {
	/** a SIFT dictionary of three 128-d words, a line each: a descriptor gets the id of its nearest word */
	@Test
	public void createsTheDictionaryOfASiftWordFile() {
		StringBuilder text = new StringBuilder();
		for (int word = 0; word < 3; word++) {
			for (int i = 0; i < 128; i++)
				text.append(i == 0 ? "" : ",").append(i == word ? 100 : 0);
			text.append('\n');
		}
		SeqDict dict = SeqDict.createDict(new ByteArrayInputStream(text.toString().getBytes()));
		assertEquals(3, dict.getSize());
		double[] descriptor = new double[128];
		descriptor[2] = 90;
		descriptor[1] = 10;
		// Squared Euclidean distances to words 0, 1 and 2 are 18200, 16200 and 200, so word 2 is
		// nearest.
		assertEquals(2, dict.getWordID(descriptor));
	}
}
