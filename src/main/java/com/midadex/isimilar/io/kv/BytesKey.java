/*
 * Wraps a slice of a byte array so it can serve as a hash map key, with equality and hash computed
 * by BytesUtil over only the offset/length range.
 */
package com.midadex.isimilar.io.kv;

import com.midadex.isimilar.util.BytesUtil;

/**
 * byte[] 的包装,实现的 {@link #equals(Object)} and {@link #hashCode()} 方法<br>
 * 可当做Map的 key使用!<br>
 * 
 */
class BytesKey {
  public final byte[] buffer;
  public final int offset;
  public final int length;

  /**
   * Keeps the caller's array reference rather than a copy, so changing those bytes after the key
   * is stored in a map changes its hash and breaks lookups.
   */
  protected BytesKey(byte[] buffer, int offset, int length) {
    this.buffer = buffer;
    this.offset = offset;
    this.length = length;
  }

  @Override
  public final int hashCode() {
    return BytesUtil.bytesHashCode(buffer, offset, length);
  }

  @Override
  public final boolean equals(Object obj) {
    // Null and any non-BytesKey object are unequal.
    if (obj instanceof BytesKey == false) {
      return false;
    }
    BytesKey b = (BytesKey) obj;
    return BytesUtil.bytesEqual(buffer, offset, length, b.buffer, b.offset, b.length);
  }
}
