/*
 * Checks PstableLSHKeeper: the shape of its hash result, that keys are equal for nearly equal
 * vectors and differ for distant ones, that a slice of a longer array hashes like the vector
 * alone, and that a wrong dimension gives null. A keeper rebuilt from its saved LSHConfig must
 * hash exactly as the original does. Vectors come from a generator seeded with 9.
 */
package com.midadex.isimilar.lsh.hash.pstable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;

/**
 * p-stable LSH: one key array a table, close vectors collide and far ones do not, a saved configuration hashes as
 * the one it was saved from
 */
public class PstableLSHKeeperTest {
	private final Random random = new Random(9);

	/**
	 * Coordinates are uniform in [0, 255).
	 */
	private double[] vector(int dim) {
		double[] v = new double[dim];
		for (int i = 0; i < dim; i++)
			v[i] = 255 * random.nextDouble();
		return v;
	}

	@Test
	public void closeVectorsCollideAndFarOnesDoNot() {
		// For 128-dimensional vectors, the asserts below show 5 key arrays of 10 keys each.
		PstableLSHKeeper keeper = new PstableLSHKeeper(128, 5, 10, 5, 80);
		double[] v = vector(128);
		double[] close = v.clone();
		// One coordinate moves by 0.001, too little to change a key, so the two results collide.
		close[7] += 0.001;
		double[] far = v.clone();
		// Every coordinate moves by 1000, a shift of norm 1000 * sqrt(128) ≈ 11314, so no table's
		// keys match.
		for (int i = 0; i < far.length; i++)
			far[i] += 1000;
		PstableHashResult result = keeper.getHashResult(v);
		assertEquals(5, result.keys().length);
		assertEquals(10, result.keys()[0].length);
		assertTrue(result.isCollided(keeper.getHashResult(close)));
		assertFalse(result.isCollided(keeper.getHashResult(far)));
		// a part of a longer array hashes as the same vector alone
		double[] padded = new double[130];
		System.arraycopy(v, 0, padded, 2, 128);
		assertArrayEquals(result.keys(), keeper.getHashResult(padded, 2, 128).keys());
		// A 100-dimensional vector gives null rather than an exception.
		assertNull(keeper.getHashResult(vector(100)));
	}

	@Test
	public void aSavedConfigurationHashesAsTheKeeperItCameFrom() throws Exception {
		PstableLSHKeeper keeper = new PstableLSHKeeper(20, 4, 3, 7, 10);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		keeper.getConfig().save(out);
		LSHConfig config = new LSHConfig();
		config.read(new ByteArrayInputStream(out.toByteArray()));
		// Only the read-back config is passed in, so the projections must be restored from the
		// saved bytes, not drawn again.
		PstableLSHKeeper read = new PstableLSHKeeper(config);
		// 50 random vectors must give equal key arrays from both keepers.
		for (int i = 0; i < 50; i++) {
			double[] v = vector(20);
			assertArrayEquals(keeper.getHashResult(v).keys(), read.getHashResult(v).keys());
		}
	}
}
