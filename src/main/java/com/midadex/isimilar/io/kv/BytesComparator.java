/*
 * Orders byte arrays lexicographically by delegating to BytesUtil.compareBytes, exposed as one
 * shared stateless instance.
 */
package com.midadex.isimilar.io.kv;

import com.midadex.isimilar.util.BytesUtil;

import org.apache.hadoop.io.RawComparator;

/**
 * 按字节比较 byte[] 的比较器
 * 
 */
public final class BytesComparator implements RawComparator<byte[]> {
  private final static BytesComparator COMPARATOR = new BytesComparator();

  public static BytesComparator get() {
    return COMPARATOR;
  }

  public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
    return BytesUtil.compareBytes(b1, s1, l1, b2, s2, l2);
  }

  public int compare(byte[] b1, byte[] b2) {
    // Compares whole arrays as ranges starting at 0 with each array's full length; a null array
    // throws NullPointerException here.
    return BytesUtil.compareBytes(b1, 0, b1.length, b2, 0, b2.length);
  }
}
