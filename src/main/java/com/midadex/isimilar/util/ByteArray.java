/*
 * Wraps a byte array for use as a map key. The hash is computed once at construction, so the
 * wrapped array, which getData returns as is, must not change afterwards or lookups will miss.
 */
package com.midadex.isimilar.util;

import java.util.Arrays;

/**
 * 不可变的 byte[] 包装,按内容实现 {@link #equals(Object)} 和 {@link #hashCode()},<br>
 * 可当做Map的key使用
 */
public final class ByteArray {
	private final byte[] data;
	private final int hash;

	public ByteArray(byte[] data) {
		this.data = data;
		this.hash = Arrays.hashCode(data);
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ByteArray && Arrays.equals(data, ((ByteArray) obj).data);
	}
}
