/*
 * Gives each thread one reusable reader over a byte array: getThreadLocal creates the instance on
 * the thread's first call, and setBuffer points it at new bytes through the inherited reset.
 */
package com.midadex.isimilar.io;

import org.apache.hadoop.io.DataInputBuffer;

/**
 * 读取内存中一段 byte[] 的 InputStream 和 DataInput
 */
public class MemoryDataInput extends DataInputBuffer {
	private static final ThreadLocal<MemoryDataInput> THREAD_INPUT = new ThreadLocal<MemoryDataInput>() {
		@Override
		protected MemoryDataInput initialValue() {
			return new MemoryDataInput();
		}
	};

	public static MemoryDataInput getThreadLocal() {
		return THREAD_INPUT.get();
	}

	public void setBuffer(byte[] bytes, int length) {
		reset(bytes, length);
	}

	public void setBuffer(byte[] bytes, int offset, int length) {
		reset(bytes, offset, length);
	}
}
