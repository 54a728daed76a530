/*
 * Wraps a HugeSortedKV store for manual tests. It provides put/get/remove pass-throughs and a
 * cursor dump of the first entries. WriteThread is an inner thread that writes a range of 8-byte
 * long keys through the enclosing instance's put. main opens the store read-only and prints
 * whichever of keys 0 to 99 are present.
 */
package com.midadex.isimilar.test;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.LocalFSDirectory;
import com.midadex.isimilar.io.kv.Cursor;
import com.midadex.isimilar.io.kv.HugeSortedKV;
import com.midadex.isimilar.io.kv.KeyValue;
import com.midadex.isimilar.io.kv.SortedKV;
import com.midadex.isimilar.io.kv.SortedKVConfig;
import com.midadex.isimilar.util.BytesUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class SortedKVTester {
	private SortedKV store;

	public SortedKVTester(Directory dir, String fileName, Config conf) throws IOException {
		// The file name is put into conf before the store is constructed from that conf.
		SortedKVConfig.setFileName(conf, fileName);
		store = new HugeSortedKV(dir, conf);
	}

	public void put(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws IOException {
		store.put(key, kOff, kLen, value, vOff, vLen);
	}

	public KeyValue get(byte[] key, int kOff, int kLen) throws IOException {
		return store.get(key, kOff, kLen);
	}

	/**
	 * i++ < count prints entries 0..count-1 and then breaks; with count 0 nothing is printed, but
	 * next is still called once.
	 */
	public void testCursor(int count) throws IOException {
		int i = 0;
		Cursor cursor = store.getCursor();
		while (cursor.next()) {
			if (i++ < count) {
				KeyValue kv = cursor.currKeyValue();
				// The key is decoded as a long from the 8 bytes at keyOffset, and the value is
				// decoded with the platform default charset.
				System.out.printf("%d - %s\n", BytesUtil.bytes2Long(kv.buffer(), kv.keyOffset()), new String(kv.buffer(), kv.valueOffset(), kv.valueLength()));
			} else {
				break;
			}
		}
		cursor.close();
	}

	public void delete(byte[] key, int kOff, int kLen) throws IOException {
		store.remove(key, kOff, kLen);
	}

	public void close() throws IOException {
		store.close();
	}

	/**
	 * A static counter, so every WriteThread in the JVM gets a distinct id 1, 2, 3 and so on.
	 */
	private static final AtomicInteger ID = new AtomicInteger(0);

	class WriteThread extends Thread {
		private long start;
		private long stop;
		private int id = ID.incrementAndGet();

		public WriteThread(long start, long stop) {
			this.start = start;
			this.stop = stop;
			setName("WriteThread - " + id);
			System.out.println(getName());
		}

		@Override
		public void run() {
			// The key buffer is reused on every iteration and overwritten after each put returns.
			byte[] keyBuf = new byte[8];
			for (long i = start; i < stop; i++) {
				BytesUtil.long2Bytes(i, keyBuf, 0);
				byte[] value = String.format("%d at %d\t", i, System.currentTimeMillis()).getBytes();
				try {
					put(keyBuf, 0, 8, value, 0, value.length);
					// Even ids pause 1 ms per write and odd ids 5 ms, so concurrent threads write
					// at different rates; a failed put is printed and the loop carries on.
					if (id % 2 == 0) {
						sleep(1);
					} else {
						sleep(5);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void main(String[] args) throws IOException, Exception {
		Config conf = new Config(false);
		SortedKVConfig.setBufferSize(5, conf);
		SortedKVConfig.setReadOnly(true, conf);
		SortedKVTester tester = new SortedKVTester(LocalFSDirectory.open(new File("D:\\")), "data", conf);

		byte[] keyBuf = new byte[8];
		for (long i = 0; i < 100; i++) {
			BytesUtil.long2Bytes(i, keyBuf, 0);
			KeyValue kv = tester.get(keyBuf, 0, 8);
			if (kv != null) {
				System.out.printf("%d - %s\n", BytesUtil.bytes2Long(kv.buffer(), kv.keyOffset()), new String(kv.buffer(), kv.valueOffset(), kv.valueLength()));
			}

		}

		tester.close();
	}
}
