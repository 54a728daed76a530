/*
 * Gives each thread one reusable, growable in-memory writer. getThreadLocal resets it before
 * returning it, so content from earlier use is dropped, and getByteArray copies only the bytes
 * written so far.
 */
package com.midadex.isimilar.io;

import java.util.Arrays;

import org.apache.hadoop.io.DataOutputBuffer;

/**
 * 写入内存中可增长的 byte[] 的 OutputStream 和 DataOutput
 */
public class MemoryDataOutput extends DataOutputBuffer {
	private static final ThreadLocal<MemoryDataOutput> THREAD_OUTPUT = new ThreadLocal<MemoryDataOutput>() {
		@Override
		protected MemoryDataOutput initialValue() {
			return new MemoryDataOutput();
		}
	};

	/** 本线程的实例,已经 reset */
	public static MemoryDataOutput getThreadLocal() {
		return THREAD_OUTPUT.get().reset();
	}

	/**
	 * Returns this so the reset can be chained, as getThreadLocal does.
	 */
	@Override
	public MemoryDataOutput reset() {
		super.reset();
		return this;
	}

	/** 已写入内容的拷贝 */
	public byte[] getByteArray() {
		return Arrays.copyOf(getData(), getLength());
	}
}
