/*
 * Makes every mutating SortedKV operation final and throw UnsupportedOperationException, so
 * subclasses provide only the reading side, such as get, getCursor, first and last.
 */
package com.midadex.isimilar.io.kv;

import java.io.IOException;

public abstract class ReadOnlyKV implements SortedKV {
    
    @Override
    public final void put(KeyValue kv) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public final void put(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public final KeyValue remove(byte[] key, int kOff, int kLen) throws IOException {
        throw new UnsupportedOperationException();
    }
}
