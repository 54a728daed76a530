/*
 * Checks FeatureType's lookups and the serialised form of feature records. Upper-case names and
 * ids lead back to the same constant, unknown names or ids give null rather than throwing, and
 * COLOR's newExtractor throws UnsupportedOperationException. FeatureKey sorts by type, then image
 * id, both as objects and as bytes through its registered WritableComparator, and an ImSiftFeature
 * written to a MemoryDataOutput reads back unchanged.
 */
package com.midadex.isimilar.feature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.io.MemoryDataInput;
import com.midadex.isimilar.io.MemoryDataOutput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.io.WritableComparator;
import org.junit.Test;

public class FeatureTypeTest {

	/** names in any case and ids lead back to the type, whose feature class says it is of that type */
	@Test
	public void typesAreFoundByNameAndId() throws Exception {
		for (FeatureType type : new FeatureType[] { FeatureType.SIFT, FeatureType.GIST, FeatureType.COLOR,
				FeatureType.HOG, FeatureType.MSER, FeatureType.TINY }) {
			assertSame(type, FeatureType.valueOf(type.name().toUpperCase()));
			assertSame(type, FeatureType.valueOf(type.id()));
			// newInstance needs a public no-argument constructor on each feature class.
			assertSame(type, type.getFeatureClass().newInstance().featType());
		}
		assertNull(FeatureType.valueOf("surf"));
		assertNull(FeatureType.valueOf((short) 99));
		try {
			FeatureType.COLOR.newExtractor(new Config(false));
			// Reached only when no exception is thrown; the empty catch is the pass.
			throw new AssertionError("COLOR has no extractor");
		} catch (UnsupportedOperationException e) {
		}
	}

	/** feature records: keys sort by type then image, also as bytes; a SIFT feature reads back as written */
	@Test
	public void featureRecordsSortAndReadBack() throws Exception {
		// The image id -2 checks signed order: -2 comes before 5 within type 1.
		List<FeatureKey> keys = new ArrayList<FeatureKey>(Arrays.asList(new FeatureKey((short) 1, 5),
				new FeatureKey((short) 0, 10), new FeatureKey((short) 1, -2), new FeatureKey((short) 0, 9)));
		Collections.sort(keys);
		assertEquals(Arrays.asList(new FeatureKey((short) 0, 9), new FeatureKey((short) 0, 10),
				new FeatureKey((short) 1, -2), new FeatureKey((short) 1, 5)), keys);
		MemoryDataOutput first = new MemoryDataOutput();
		keys.get(1).write(first);
		MemoryDataOutput second = new MemoryDataOutput();
		keys.get(2).write(second);
		// After sorting, get(1) is (0, 10) and get(2) is (1, -2): the byte comparison must order
		// by type first, although 10 is greater than -2.
		assertTrue(WritableComparator.get(FeatureKey.class).compare(first.getData(), 0, first.getLength(),
				second.getData(), 0, second.getLength()) < 0);

		ImSiftFeature sift = new ImSiftFeature();
		sift.setX(12);
		sift.setY(34);
		sift.setFeaDesc(new double[] { 0, 1.5, 255 });
		MemoryDataOutput out = new MemoryDataOutput();
		sift.write(out);
		MemoryDataInput in = new MemoryDataInput();
		// The length bounds the read to the bytes written.
		in.setBuffer(out.getData(), out.getLength());
		ImSiftFeature read = new ImSiftFeature();
		read.readFields(in);
		assertEquals(12, read.getX());
		assertEquals(34, read.getY());
		assertArrayEquals(sift.getFeaDesc(), read.getFeaDesc(), 0);
	}
}
