/*
 * Exercises MemSortedKV as an in-memory sorted map from byte ranges to byte ranges: put, get and
 * remove on long keys, heapSize when a value is replaced, and a cursor whose seekTo lands on the
 * key or the one before it. Keys are ordered as unsigned bytes, with a prefix ahead of its
 * extensions. id and value decode the first 8 bytes of an entry's key and value.
 */
package com.midadex.isimilar.io.kv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.midadex.isimilar.util.BytesUtil;

import java.util.Arrays;

import org.junit.Test;

public class MemSortedKVTest {

	private static long id(KeyValue kv) {
		return BytesUtil.bytes2Long(kv.buffer(), kv.keyOffset());
	}

	private static long value(KeyValue kv) {
		return BytesUtil.bytes2Long(kv.buffer(), kv.valueOffset());
	}

	/** as the main does: long keys, a key put again replaces its value, seekTo finds the key or the one before it */
	@Test
	public void looksUpLongKeysAndSeeksToTheFloorKey() throws Exception {
		MemSortedKV store = new MemSortedKV();
		byte[] key = new byte[8], value = new byte[8];
		// 50 even keys from 0 to 98, each with value equal to key. The same two arrays are
		// rewritten for every put, so a count of 50 holds only if each put keeps its own bytes.
		for (long i = 0; i < 100; i += 2) {
			BytesUtil.long2Bytes(i, key, 0);
			BytesUtil.long2Bytes(i, value, 0);
			store.put(key, 0, key.length, value, 0, value.length);
		}
		int heap = store.heapSize();
		BytesUtil.long2Bytes(10, key, 0);
		BytesUtil.long2Bytes(30, value, 0);
		// Replacing key 10's value with another 8-byte value leaves the count at 50 and heapSize
		// unchanged.
		store.put(key, 0, key.length, value, 0, value.length);
		assertEquals(50, store.count());
		assertEquals(heap, store.heapSize());

		// the key inside a larger buffer, at an offset
		byte[] buffer = new byte[20];
		BytesUtil.long2Bytes(10, buffer, 5);
		// Key 10 is found at offset 5 of the larger buffer and returns the replaced value 30.
		assertEquals(30, value(store.get(buffer, 5, 8)));
		BytesUtil.long2Bytes(11, buffer, 5);
		assertNull(store.get(buffer, 5, 8));

		Cursor cursor = store.getCursor();
		assertEquals(0, cursor.seekTo(BytesUtil.long2Bytes(10), 0, 8));
		assertEquals(10, id(cursor.currKeyValue()));
		// 11 is absent, so seekTo returns a positive value and leaves the cursor on the floor key
		// 10; next then moves to 12.
		assertTrue(cursor.seekTo(buffer, 5, 8) > 0);
		assertEquals(10, id(cursor.currKeyValue()));
		assertTrue(cursor.next());
		assertEquals(12, id(cursor.currKeyValue()));
		// The single byte 0 sorts before key 0's eight zero bytes, as a prefix does, so no floor
		// key exists and seekTo returns -1.
		assertEquals(-1, cursor.seekTo(new byte[] { 0 }, 0, 1));

		// remove returns the removed entry, value 98, and the new last key is 96.
		assertEquals(98, value(store.remove(BytesUtil.long2Bytes(98), 0, 8)));
		assertEquals(96, id(store.last()));
	}

	/** keys sort as unsigned bytes (0x80 after 0x7f, so -1L after every other long), a prefix before its extensions */
	@Test
	public void keepsKeysInUnsignedByteOrder() throws Exception {
		MemSortedKV store = new MemSortedKV();
		byte[][] keys = { BytesUtil.long2Bytes(-1), { (byte) 0x80 }, { 0x7f, 0 }, BytesUtil.long2Bytes(256), { 0x7f } };
		for (byte[] k : keys)
			store.put(k, 0, k.length, new byte[0], 0, 0);
		// Expected order: long 256 begins with byte 0x00, so it comes first; 0x7f comes before its
		// extension 0x7f 0x00; 0x80 comes after 0x7f as unsigned; -1L is all 0xff bytes, so it
		// comes last.
		byte[][] expected = { BytesUtil.long2Bytes(256), { 0x7f }, { 0x7f, 0 }, { (byte) 0x80 }, BytesUtil.long2Bytes(-1) };
		Cursor cursor = store.getCursor();
		assertTrue(cursor.seekToHead());
		for (byte[] k : expected) {
			KeyValue kv = cursor.currKeyValue();
			assertArrayEquals(k, Arrays.copyOfRange(kv.buffer(), kv.keyOffset(), kv.keyOffset() + kv.keyLength()));
			cursor.next();
		}
		// The loop ignores the result of next, so after the fifth key this final call must report
		// that no entry is left.
		assertFalse(cursor.next());
	}
}
