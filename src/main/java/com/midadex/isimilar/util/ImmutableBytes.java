/*
 * Wraps a slice of a byte array, given by offset and length, as a Hadoop Writable with byte-wise
 * ordering and equality. set shares the caller's array without copying it, so later changes to
 * that array show through, while copyData returns a separate copy of only the slice. Serialization
 * writes a variable-length length prefix followed by the slice. Reading allocates a new array and
 * resets offset to 0.
 */
package com.midadex.isimilar.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

public final class ImmutableBytes implements Writable,
    Comparable<ImmutableBytes> {

  /**
   * Shared empty array that marks the unset state; hashCode compares against it by identity.
   */
  private static final byte[] DEFAULT_BYTES = new byte[0];
  private byte[] bytes = DEFAULT_BYTES;
  private int offset = 0;
  private int length = 0;

  public ImmutableBytes set(byte[] bytes) {
    return set(bytes, 0, bytes.length);
  }

  public ImmutableBytes set(byte[] bytes, int length) {
    return set(bytes, 0, length);
  }

  public ImmutableBytes set(byte[] bytes, int offset, int length) {
    this.bytes = bytes;
    // Only the end of the slice is checked: with an 8-byte array, offset 6 with length 2 passes
    // while length 3 throws.
    if (length + offset > bytes.length)
      throw new IndexOutOfBoundsException();
    this.length = length;
    this.offset = offset;
    return this;
  }

  public void reset() {
    bytes = DEFAULT_BYTES;
    offset = 0;
    length = 0;
  }

  public byte[] getBytes() {
    return bytes;
  }

  public int getOffset() {
    return offset;
  }

  public int getLength() {
    return length;
  }

  public byte[] copyData() {
    byte[] data = null;
    // An empty slice returns the shared empty array instead of allocating a new one.
    if (length == 0) {
      data = DEFAULT_BYTES;
    } else {
      data = new byte[length];
      System.arraycopy(this.bytes, this.offset, data, 0, length);
    }
    return data;
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    // The length is read first, so the new array is exactly the size of the slice.
    length = WritableUtils.readVInt(in);
    bytes = new byte[length];
    in.readFully(bytes);
    offset = 0;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    WritableUtils.writeVInt(out, length);
    out.write(bytes, offset, length);
  }

  @Override
  public int compareTo(ImmutableBytes o) {
    return BytesUtil.compareBytes(bytes, offset, length, o.bytes, o.offset,
        o.length);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ImmutableBytes))
      return false;
    ImmutableBytes o = (ImmutableBytes) obj;
    return BytesUtil.bytesEqual(bytes, offset, length, o.bytes, o.offset,
        o.length);
  }

  @Override
  public int hashCode() {
    // The unset state returns 0 directly; otherwise the hash is the 31-based polynomial over the
    // slice, e.g. bytes {1,2} give (31*1+1)*31+2 = 994.
    if (bytes == DEFAULT_BYTES)
      return 0;
    int result = 1;
    for (int i = 0; i < length; i++)
      result = 31 * result + bytes[i + offset];
    return result;
  }
}
