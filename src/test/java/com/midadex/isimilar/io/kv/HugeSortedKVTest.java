package com.midadex.isimilar.io.kv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.HdfsDirectory;
import com.midadex.isimilar.io.LocalFSDirectory;
import com.midadex.isimilar.util.BytesUtil;

import java.util.concurrent.CountDownLatch;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HugeSortedKVTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Keys from..to-1 as 8-byte longs, each with the tag followed by the number as its value, e.g.
	 * "a7".
	 */
	private static void put(SortedKV store, long from, long to, String tag) throws Exception {
		for (long i = from; i < to; i++) {
			byte[] value = (tag + i).getBytes();
			store.put(BytesUtil.long2Bytes(i), 0, 8, value, 0, value.length);
		}
	}

	/**
	 * Null passes through, so an absent key compares as null.
	 */
	private static String value(KeyValue kv) {
		return kv == null ? null : new String(kv.buffer(), kv.valueOffset(), kv.valueLength());
	}

	/**
	 * as SortedKVTester does: puts flushed to a file on close, a second store over the same files puts newer values
	 * and removes a key, its close flushes and compacts both files into one, which a read-only store reads back
	 */
	@Test
	public void putsFlushesCompactsAndReadsBack() throws Exception {
		Directory dir = LocalFSDirectory.open(tmp.getRoot());
		Config conf = new Config(false);
		SortedKVConfig.setFileName(conf, "data");
		HugeSortedKV store = new HugeSortedKV(dir, conf);
		put(store, 0, 100, "a");
		store.close();
		// One file remains after the first close, data_1.
		assertArrayEquals(new String[] { "data_1" }, dir.listAllFiles());

		store = new HugeSortedKV(dir, conf);
		// Keys 50..99 overlap the first file and get newer "b" values; 100..149 are new keys.
		put(store, 50, 150, "b");
		assertEquals("a7", value(store.remove(BytesUtil.long2Bytes(7), 0, 8)));
		// Key 10 is only in the file, so get reads through the memory buffer to the file.
		assertEquals("a10", value(store.get(BytesUtil.long2Bytes(10), 0, 8)));
		store.close();
		// After the compaction a single file remains.
		assertArrayEquals(new String[] { "data_3" }, dir.listAllFiles());

		SortedKVConfig.setReadOnly(true, conf);
		store = new HugeSortedKV(dir, conf);
		assertNull(store.get(BytesUtil.long2Bytes(7), 0, 8));
		assertEquals("a49", value(store.get(BytesUtil.long2Bytes(49), 0, 8)));
		assertEquals("b50", value(store.get(BytesUtil.long2Bytes(50), 0, 8)));
		assertNull(store.get(BytesUtil.long2Bytes(150), 0, 8));

		Cursor cursor = store.getCursor();
		long expected = 0;
		while (cursor.next()) {
			// Key 7 was removed, so the cursor must skip it.
			if (expected == 7)
				expected++;
			KeyValue kv = cursor.currKeyValue();
			assertEquals(expected, BytesUtil.bytes2Long(kv.buffer(), kv.keyOffset()));
			assertEquals((expected < 50 ? "a" : "b") + expected, value(kv));
			expected++;
		}
		// 150 keys written in all, and the loop ends at 150 even with one key missing.
		assertEquals(150, expected);
		store.close();
	}

	/**
	 * a key removed and a key put while the flush thread has written the earlier puts but not yet loaded the file:
	 * after close the first stays removed and the second is in the file
	 */
	@Test(timeout = 20000)
	public void removesAndPutsDuringABackgroundFlushSurviveClose() throws Exception {
		final CountDownLatch written = new CountDownLatch(1);
		Configuration hadoop = new Configuration();
		// The HdfsDirectory runs on the local file system, under the temporary folder.
		hadoop.set("fs.default.name", "file:///");
		Directory dir = new HdfsDirectory(hadoop, new Path(tmp.getRoot().getPath())) {
			@Override
			public String[] listAllFiles() {
				// Only the thread whose name starts with Merge pauses: it opens the latch and then
				// sleeps 500 ms, and the main thread's remove and put land in that window.
				if (Thread.currentThread().getName().startsWith("Merge")) {
					written.countDown();
					try {
						// An interrupt only cuts the pause short.
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
				return super.listAllFiles();
			}
		};
		Config conf = new Config(false);
		SortedKVConfig.setFileName(conf, "data");
		// A buffer size of 0, so that the single put that follows is enough to start the
		// background flush.
		SortedKVConfig.setBufferSize(0, conf);
		HugeSortedKV store = new HugeSortedKV(dir, conf);
		put(store, 0, 1, "a");
		// Waits until the flush thread has reached the file listing.
		written.await();
		assertEquals("a0", value(store.remove(BytesUtil.long2Bytes(0), 0, 8)));
		put(store, 1, 2, "a");
		store.close();

		SortedKVConfig.setReadOnly(true, conf);
		store = new HugeSortedKV(dir, conf);
		assertNull(store.get(BytesUtil.long2Bytes(0), 0, 8));
		assertEquals("a1", value(store.get(BytesUtil.long2Bytes(1), 0, 8)));
	}
}
