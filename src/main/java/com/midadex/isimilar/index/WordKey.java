/*
 * Wraps a word id as a byte-array key that serializes with a variable-length size prefix and
 * orders, hashes and compares keys by their bytes.
 */
package com.midadex.isimilar.index;

import com.midadex.isimilar.util.BytesUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.io.WritableUtils;

public class WordKey implements Key, Comparable<WordKey> {

    private byte[] wordId;

    public WordKey(byte[] wordId) {
        this.wordId = wordId;
    }

    public WordKey() {
    }

    public byte[] wordId() {
        return wordId;
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        // Reads the length prefix first and allocates exactly that many bytes, so the array
        // matches the length that write emitted.
        int len = WritableUtils.readVInt(in);
        wordId = new byte[len];
        in.readFully(wordId);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        WritableUtils.writeVInt(out, wordId.length);
        out.write(wordId);
    }

    @Override
    public int compareTo(WordKey o) {
        return BytesUtil.compareBytes(wordId, o.wordId);
    }

    /**
     * Hashes by content, so keys whose bytes are equal under equals land in the same bucket.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        return prime * Arrays.hashCode(wordId);
    }

    @Override
    public boolean equals(Object obj) {
        WordKey other = (WordKey) obj;
        return Arrays.equals(wordId, other.wordId);
    }
}
