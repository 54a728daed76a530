/*
 * Stores one key/value pair as a view over bytes: a 4-byte key length, a 4-byte value length, then
 * the key and value bytes, all starting at offset. Every accessor reads the lengths from that
 * header, so only the start offset is kept in a field.
 */
package com.midadex.isimilar.io.kv;

import com.midadex.isimilar.util.BytesUtil;

import java.util.Comparator;

/**
 * {@code KeyValue} 是基本的KV数据形式,内存布局如下,也可以看成是表示Bytes数组的视图.
 *
 * |key len|value len|key data|value data|
 *
 */
public class KeyValue {

    /**
     * Orders entries by their key bytes only; value bytes never affect the result.
     */
    public static final Comparator<KeyValue> RAW_KEY_COMPARATOR = new Comparator<KeyValue>() {
        @Override
        public int compare(KeyValue o1, KeyValue o2) {
            return BytesUtil.compareBytes(o1.bytes, o1.keyOffset(), o1.keyLength(), o2.bytes, o2.keyOffset(), o2.keyLength());
        }
    };
    private final static byte[] EMPTY_BYTES = new byte[0];
    private byte[] bytes;
    private int offset;

    /**
     * Wraps the buffer without copying it; the lengths in the header must fit, e.g. key 3 and
     * value 5 at offset 10 need at least 26 bytes.
     */
    public KeyValue(byte[] bytes, int offset) {
        this.bytes = bytes;
        this.offset = offset;
        if (length() + offset > bytes.length)
            throw new IllegalArgumentException("index out of bound");
    }

    public KeyValue(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) {
        this.bytes = newArray(key, kOff, kLen, value, vOff, vLen);
        this.offset = 0;
    }

    KeyValue(byte[] key, int kOff, int kLen) {
        this(key, kOff, kLen, EMPTY_BYTES, 0, 0);
    }

    /**
     * Packs a fresh array of kLen + vLen + 8 bytes: key 3 and value 5 give 16 bytes, with the key
     * at 8 and the value at 11.
     */
    private byte[] newArray(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) {
        int size = kLen + vLen;
        byte[] bytes = new byte[size + 8];
        BytesUtil.int2Bytes(kLen, bytes, 0);
        BytesUtil.int2Bytes(vLen, bytes, 4);
        System.arraycopy(key, kOff, bytes, 8, kLen);

        if (vLen != 0)
            System.arraycopy(value, vOff, bytes, 8 + kLen,
                    vLen);
        return bytes;
    }

    public int keyOffset() {

        return offset + 8;
    }

    public int keyLength() {
        return BytesUtil.bytes2Int(bytes, offset);
    }

    public int valueLength() {
        return BytesUtil.bytes2Int(bytes, offset + 4);
    }

    public int valueOffset() {
        // The value follows the 8-byte header and the key.
        return 4 + 4 + keyLength() + offset;
    }

    public byte[] buffer() {
        return bytes;
    }

    public int length() {
        return 4 * 2 + keyLength() + valueLength();
    }

    public int offset() {
        return offset;
    }

}
