/*
 * Checks that InvertedWriter buffers (word, image id, freq) postings, writes them out on each
 * flush, merges the flushed files on compact, and that InvertedReader then returns each word's
 * images in ascending id order with their freqs. Calls run in a fixed order: append, flush,
 * compact, close, and only then open the reader. assertImages walks the returned enumeration
 * against an expected list of pairs.
 */
package com.midadex.isimilar.index;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.LocalFSDirectory;
import com.midadex.isimilar.util.BytesUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InvertedWriterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * idFreqs alternates id and freq, so the enumeration must yield exactly idFreqs.length / 2
	 * entries and then report no more.
	 */
	private static void assertImages(ImFreqEnum images, long... idFreqs) {
		for (int i = 0; i < idFreqs.length; i += 2) {
			assertTrue(images.next());
			assertEquals(idFreqs[i], images.id());
			assertEquals(idFreqs[i + 1], images.freq());
		}
		assertFalse(images.next());
	}

	/**
	 * as InvertedIndexTester does: posting lists flushed to two files, compacted into one whose word found in both
	 * files holds the images of both in id order, read back by InvertedReader
	 */
	@Test
	public void writesCompactsAndReadsPostingLists() throws Exception {
		Directory dir = LocalFSDirectory.open(tmp.getRoot());
		InvertedWriter writer = new InvertedWriter(dir, "data", FixedSizeBuffer.create(1 << 20));
		for (int word = 0; word < 300; word++) {
			// Images go in descending id order (300+word, 200+word, 100+word), so the ascending
			// order read back shows the postings are sorted rather than kept in append order.
			for (long image = 3; image > 0; image--)
				writer.append(BytesUtil.int2Bytes(word), image * 100 + word, (short) image);
		}
		writer.flush(1);
		// Word 7 now also appears in the second flush, with ids 150 and 1 that fall between and
		// before those of the first flush.
		writer.append(BytesUtil.int2Bytes(7), 150, (short) 9);
		writer.append(BytesUtil.int2Bytes(7), 1, (short) 1);
		writer.append(BytesUtil.int2Bytes(500), 42, (short) 2);
		writer.flush(2);
		writer.compact();
		writer.close();
		// After compact, the directory holds just "data_2", the number of the last flush.
		assertArrayEquals(new String[] { "data_2" }, dir.listAllFiles());

		InvertedReader reader = new InvertedReader(dir, "data");
		// Trace for word 7: 1 (flush 2), 107 (flush 1), 150 (flush 2), 207, 307, so entries from
		// both files are interleaved by id.
		assertImages(reader.wordImages(BytesUtil.int2Bytes(7)), 1, 1, 107, 1, 150, 9, 207, 2, 307, 3);
		assertImages(reader.wordImages(BytesUtil.int2Bytes(299)), 399, 1, 499, 2, 599, 3);
		assertImages(reader.wordImages(BytesUtil.int2Bytes(500)), 42, 2);
		// Word 300 was never appended, and the reader gives null for it rather than an empty
		// enumeration.
		assertNull(reader.wordImages(BytesUtil.int2Bytes(300)));
		reader.close();
	}

	/** an image id beyond the int range is read back */
	@Test
	public void readsALargeImageId() throws Exception {
		Directory dir = LocalFSDirectory.open(tmp.getRoot());
		InvertedWriter writer = new InvertedWriter(dir, "data", FixedSizeBuffer.create(1 << 10));
		// 5L << 32 is 21474836480, above Integer.MAX_VALUE, so the id survives only if all 64 bits
		// are kept.
		writer.append(BytesUtil.int2Bytes(1), 5L << 32, (short) 1);
		writer.flush(1);
		writer.close();
		InvertedReader reader = new InvertedReader(dir, "data");
		assertImages(reader.wordImages(BytesUtil.int2Bytes(1)), 5L << 32, 1);
		reader.close();
	}
}
