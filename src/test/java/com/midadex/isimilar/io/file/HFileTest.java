/*
 * Writes 1000 even long keys from a MemSortedKV into an HFile in a MemoryDirectory, with 256-byte
 * blocks so the data spans many blocks. The file is then read back through HFileStoreKV lookups
 * and its cursor, through hbase's own HFile.Reader when gzip-compressed, and by copying it to
 * another directory. write builds a new file on each call and takes the Config so that compression
 * settings reach the writer.
 */
package com.midadex.isimilar.io.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.io.MemoryDirectory;
import com.midadex.isimilar.io.kv.Cursor;
import com.midadex.isimilar.io.kv.HFileStoreKV;
import com.midadex.isimilar.io.kv.KeyValue;
import com.midadex.isimilar.io.kv.MemSortedKV;
import com.midadex.isimilar.io.kv.SortedKVConfig;
import com.midadex.isimilar.util.BytesUtil;

import org.apache.hadoop.hbase.io.hfile.HFileScanner;
import org.junit.Test;

public class HFileTest {

	/**
	 * The key is decoded as a long from the first 8 bytes of the entry's key.
	 */
	private static long key(KeyValue kv) {
		return BytesUtil.bytes2Long(kv.buffer(), kv.keyOffset());
	}

	/** even keys 2..2000 over many small blocks, written from a MemSortedKV as HugeSortedKV flushes it */
	private static MemoryDirectory write(Config conf) throws Exception {
		MemSortedKV mem = new MemSortedKV();
		// Keys are 2, 4, …, 2000 with value i * 10, except key 100, whose value length is 0, to
		// check that empty values are kept.
		for (long i = 2; i <= 2000; i += 2) {
			byte[] value = BytesUtil.long2Bytes(i * 10);
			mem.put(BytesUtil.long2Bytes(i), 0, 8, value, 0, i == 100 ? 0 : 8);
		}
		// Each entry carries at least 16 bytes of key and value, so 256-byte blocks split the 1000
		// entries over many blocks, and seeks cross block boundaries.
		SortedKVConfig.setHFileBlockSize(conf, 256);
		MemoryDirectory dir = new MemoryDirectory();
		HFileStoreKV.Mem2HFile(mem, dir, "f", conf);
		return dir;
	}

	/** the cursor's seekTo: 0 on the key, above 0 placed on the next key, -1 before the first; empty values kept */
	@Test
	public void seeksAKeyTheNextKeyOrBeforeTheFirst() throws Exception {
		HFileStoreKV store = new HFileStoreKV(write(new Config(false)), "f");
		// The last key is 2000, so its value is 20000.
		assertEquals(20000, BytesUtil.bytes2Long(store.last().buffer(), store.last().valueOffset()));
		assertEquals(0, store.get(BytesUtil.long2Bytes(100), 0, 8).valueLength());
		assertNull(store.get(BytesUtil.long2Bytes(101), 0, 8));

		Cursor cursor = store.getCursor();
		// The key is placed at offset 4 of a 12-byte buffer, so seekTo must use the offset and
		// length rather than the whole array.
		byte[] buffer = new byte[12];
		BytesUtil.long2Bytes(1000, buffer, 4);
		assertEquals(0, cursor.seekTo(buffer, 4, 8));
		assertEquals(1000, key(cursor.currKeyValue()));
		BytesUtil.long2Bytes(1001, buffer, 4);
		// 1001 is absent, so the cursor lands on the next greater key, 1002. This differs from
		// MemSortedKV's cursor, which stays on the floor key.
		assertTrue(cursor.seekTo(buffer, 4, 8) > 0);
		assertEquals(1002, key(cursor.currKeyValue()));
		assertTrue(cursor.next());
		assertEquals(1004, key(cursor.currKeyValue()));
		// Key 1 is below the first key 2, so seekTo gives -1; seekToHead then places the cursor on
		// 2.
		assertEquals(-1, cursor.seekTo(BytesUtil.long2Bytes(1), 0, 8));
		assertTrue(cursor.seekToHead());
		assertEquals(2, key(cursor.currKeyValue()));
		store.close();
	}

	/** a file written gz-compressed through SortedKVConfig reads back with hbase's own HFile.Reader */
	@Test
	public void hbaseReadsACompressedFile() throws Exception {
		Config conf = new Config(false);
		SortedKVConfig.setHFileCompressType(Compression.Algorithm.GZ, conf);
		assertEquals(Compression.Algorithm.GZ, SortedKVConfig.getHFileCompressType(conf));
		MemoryDirectory dir = write(conf);
		// The gz file must come out smaller than an uncompressed one of the same data. The 8-byte
		// longs here are mostly zero bytes and compress well.
		assertTrue(dir.fileLength("f") < write(new Config(false)).fileLength("f"));
		org.apache.hadoop.hbase.io.hfile.HFile.Reader reader = new org.apache.hadoop.hbase.io.hfile.HFile.Reader(
				dir.openInput("f"), dir.fileLength("f"), new SimpleBlockCache(), false);
		reader.loadFileInfo();
		HFileScanner scanner = reader.getScanner(false, false);
		// seekTo() with no argument places the scanner on the first entry and returns true because
		// the file is not empty.
		assertTrue(scanner.seekTo());
		long i = 2;
		do {
			org.apache.hadoop.hbase.KeyValue kv = scanner.getKeyValue();
			assertEquals(i, BytesUtil.bytes2Long(kv.getBuffer(), kv.getKeyOffset()));
			assertEquals(i == 100 ? 0 : 8, kv.getValueLength());
			i += 2;
		} while (scanner.next());
		// 1000 entries step i from 2 by 2, ending at 2 + 2 * 1000 = 2002.
		assertEquals(2002, i);
		reader.close();
	}

	/** a written file copies whole to another directory, as the indexers copy their files */
	@Test(timeout = 5000)
	public void copiesAFileToAnotherDirectory() throws Exception {
		MemoryDirectory dir = write(new Config(false)), copy = new MemoryDirectory();
		assertTrue(dir.copyTo("f", copy));
		assertEquals(dir.fileLength("f"), copy.fileLength("f"));
	}
}
