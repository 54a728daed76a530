package com.mitabex.cv.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Random;

import org.junit.Test;

public class RankingHashTest {
	/** each output is where the largest of the first K permuted entries stands, so an increasing map of the values keeps the hash */
	@Test
	public void hashesTheRankOfTheLargestPermutedEntry() {
		Random r = new Random(12);
		// Input length 20, 5 outputs, each taken over the first 6 permuted entries.
		RankingHash hash = new RankingHash(20, 5, 6);
		double[] v = new double[20];
		for (int i = 0; i < 20; i++)
			v[i] = r.nextDouble() * 100;
		int[] out = hash.hash(v);
		assertEquals(5, out.length);
		for (int it = 0; it < 5; it++) {
			int best = 0;
			for (int i = 1; i < 6; i++)
				if (v[hash.permutations[it][i]] > v[hash.permutations[it][best]])
					best = i;
			assertEquals(best, out[it]);
		}
		double[] mapped = new double[20];
		for (int i = 0; i < 20; i++)
			mapped[i] = Math.sqrt(v[i]) * 3 - 50;
		assertArrayEquals(out, hash.hash(mapped));
		// An input of the wrong length yields null.
		assertNull(hash.hash(new double[19]));
	}
}
