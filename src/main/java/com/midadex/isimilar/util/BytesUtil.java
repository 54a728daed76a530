/*
 * Static helpers that forward to hbase Bytes for big-endian encoding of int, long and short
 * values. They forward to Hadoop WritableComparator for unsigned lexicographic comparison and
 * hashing of byte ranges.
 */
package com.midadex.isimilar.util;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.WritableComparator;

/**
 * int, long, short 与 byte[] 的相互转换(big-endian),<br>
 * 以及 byte[] 按无符号字节的字典序比较(即HFile中key的顺序)
 */
public class BytesUtil {

	public static byte[] int2Bytes(int value) {
		return Bytes.toBytes(value);
	}

	/**
	 * Writes four bytes at offset, so the buffer must hold offset+4; the value 1 is written as 00
	 * 00 00 01.
	 */
	public static void int2Bytes(int value, byte[] buffer, int offset) {
		Bytes.putInt(buffer, offset, value);
	}

	public static byte[] long2Bytes(long value) {
		return Bytes.toBytes(value);
	}

	public static void long2Bytes(long value, byte[] buffer, int offset) {
		Bytes.putLong(buffer, offset, value);
	}

	public static void short2Bytes(short value, byte[] buffer, int offset) {
		Bytes.putShort(buffer, offset, value);
	}

	public static int bytes2Int(byte[] bytes) {
		return Bytes.toInt(bytes);
	}

	public static int bytes2Int(byte[] bytes, int offset) {
		return Bytes.toInt(bytes, offset);
	}

	public static long bytes2Long(byte[] bytes) {
		return Bytes.toLong(bytes);
	}

	public static long bytes2Long(byte[] bytes, int offset) {
		return Bytes.toLong(bytes, offset);
	}

	public static short bytes2Short(byte[] bytes, int offset) {
		return Bytes.toShort(bytes, offset);
	}

	/**
	 * Compares whole arrays. A proper prefix sorts first, so {1} comes before {1,0}, and 0xFF
	 * sorts after 0x01 because bytes are compared unsigned.
	 */
	public static int compareBytes(byte[] b1, byte[] b2) {
		return compareBytes(b1, 0, b1.length, b2, 0, b2.length);
	}

	public static int compareBytes(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
		return WritableComparator.compareBytes(b1, s1, l1, b2, s2, l2);
	}

	/**
	 * The lengths are checked first, so ranges of different length skip the byte comparison.
	 */
	public static boolean bytesEqual(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
		return l1 == l2 && compareBytes(b1, s1, l1, b2, s2, l2) == 0;
	}

	/**
	 * Equal ranges give equal hashes, which matches bytesEqual.
	 */
	public static int bytesHashCode(byte[] bytes, int offset, int length) {
		return WritableComparator.hashBytes(bytes, offset, length);
	}
}
