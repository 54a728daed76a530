/*
 * Keeps key/value pairs in memory, sorted by a RawComparator over raw key bytes, in a concurrent
 * skip-list map whose keys point into each KeyValue's own buffer. Writes and removals keep an
 * estimated byte count in an atomic counter, where each entry counts as its serialized length plus
 * a fixed 32 bytes. Cursors walk the map lazily and rebuild their iterator after a seek, starting
 * from the entry they are positioned on.
 */
package com.midadex.isimilar.io.kv;

import com.midadex.isimilar.util.BytesUtil;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.io.RawComparator;

public class MemSortedKV implements SortedKV {

    private static final int KEY_HEAP = 16;
    private static final int KV_ObJ_HEAP = 16;
    /**
     * Each BytesKey covers the key region of the stored KeyValue, so the map key and the value
     * share one buffer.
     */
    private ConcurrentSkipListMap<BytesKey, KeyValue> kvSet;
    private AtomicInteger heapSize;

    public MemSortedKV() {
        this(BytesComparator.get());
    }

    public MemSortedKV(RawComparator<?> keyComparator) {
        heapSize = new AtomicInteger(0);
        kvSet = new ConcurrentSkipListMap<BytesKey, KeyValue>(
                new KeyByteComparator(keyComparator));
    }

    public RawComparator<?> getRawComparator() {
        return ((KeyByteComparator) kvSet.comparator()).keyComparator;
    }

    @Override
    public KeyValue get(byte[] keyBuf, int kOff, int kLen) {
        BytesKey key = new BytesKey(keyBuf, kOff, kLen);
        return get(key);
    }

    KeyValue get(BytesKey key) {
        return kvSet.get(key);
    }

    public int count() {
        return kvSet.size();
    }

    public int heapSize() {
        return heapSize.get();
    }

    @Override
    public Cursor getCursor() {
        return new MemCursorImpl();
    }

    /**
     * A cursor starts unpositioned; seekTo and seekToHead place it on an entry, and next then
     * moves to the entry after that one.
     */
    private class MemCursorImpl implements Cursor {
        private Iterator<Map.Entry<BytesKey, KeyValue>> iterator = null;
        private Map.Entry<BytesKey, KeyValue> currEntry = null;

        @Override
        public KeyValue currKeyValue() {
            return currEntry == null ? null : currEntry.getValue();
        }

        @Override
        public boolean next() throws IOException {
            check();
            if (iterator.hasNext()) {
                this.currEntry = iterator.next();
                return true;
            } else {
                // Clearing currEntry here leaves the spent iterator in place, so further next
                // calls keep returning false.
                this.currEntry = null;
                return false;
            }

        }

        private void check() {
            // Builds the iterator only on the first next after creation or a seek: from the head
            // when nothing is current (including after a failed seekTo), otherwise over keys
            // strictly after the current one, so a seeked entry is not returned twice.
            if (iterator == null) {
                if (currEntry == null) {
                    iterator = kvSet.entrySet().iterator();
                } else {
                    iterator = kvSet.tailMap(currEntry.getKey(), false).entrySet().iterator();
                }
            }
        }

        @Override
        public int seekTo(byte[] keyBuf, int offset, int length) throws IOException {
            this.iterator = null;
            BytesKey key = new BytesKey(keyBuf, offset, length);
            // Lands on the greatest key not above the search key: a search key between two stored
            // keys lands on the lower one and returns a positive value, and an exact match returns
            // 0.
            this.currEntry = kvSet.floorEntry(key);
            // No stored key is at or below the search key; the cursor is left unpositioned, so
            // next starts from the head.
            if (currEntry == null)
                return -1;
            return kvSet.comparator().compare(key, this.currEntry.getKey());
        }

        @Override
        public boolean seekToHead() throws IOException {
            iterator = null;
            currEntry = kvSet.firstEntry();
            if (currEntry != null) return true;
            return false;
        }

        @Override
        public void close() throws IOException {
            this.iterator = null;
            this.currEntry = null;
        }
    }

    @Override
    public void put(KeyValue kv) throws IOException {
        BytesKey key = new BytesKey(kv.buffer(), kv.keyOffset(),
                kv.keyLength());

        // An existing key is replaced by removing it, subtracting its size and retrying
        // putIfAbsent; the loop also covers another writer inserting the same key between the
        // remove and the retry.
        while (kvSet.putIfAbsent(key, kv) != null) {
            KeyValue old = kvSet.remove(key);
            if (old != null)
                heapSize.addAndGet(-(old.length() + KEY_HEAP + KV_ObJ_HEAP));
        }
        heapSize.addAndGet(kv.length() + KEY_HEAP + KV_ObJ_HEAP);
    }

    @Override
    public void put(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws IOException {
        // The KeyValue constructor copies key and value into a new array, so callers may reuse
        // their buffers afterwards.
        put(new KeyValue(key, kOff, kLen, value, vOff, vLen));
    }

    @Override
    public KeyValue remove(byte[] key, int kOff, int kLen) throws IOException {

        KeyValue kv = kvSet.remove(new BytesKey(key, kOff, kLen));
        if (kv != null)
            heapSize.addAndGet(-(kv.length() + KEY_HEAP + KV_ObJ_HEAP));
        return kv;
    }

    @Override
    public void close() throws IOException {
        this.kvSet.clear();
    }

    @Override
    public KeyValue first() {
        Map.Entry<BytesKey, KeyValue> entry = this.kvSet.firstEntry();
        return entry == null ? null : entry.getValue();
    }

    @Override
    public KeyValue last() {
        Map.Entry<BytesKey, KeyValue> entry = this.kvSet.lastEntry();
        return entry == null ? null : entry.getValue();
    }

    @Override
    public String toString() {
        return String.format("Heap size %d, contain %d KeyValues", heapSize.get(), this.kvSet.size());
    }

    private static class KeyByteComparator implements Comparator<BytesKey> {

        RawComparator<?> keyComparator;

        public KeyByteComparator(RawComparator<?> keyComparator) {
            this.keyComparator = keyComparator;
        }

        @Override
        public int compare(BytesKey o1, BytesKey o2) {
            // Only the key regions are passed, so ordering and key equality in the map depend
            // entirely on the supplied comparator.
            int res = keyComparator.compare(
                    o1.buffer, o1.offset, o1.length,
                    o2.buffer, o2.offset, o2.length);
            return res;
        }

    }

    /**
     * Demo: 5000 even 8-byte keys, each entry 24 bytes plus 32, give a heap size of 280000.
     * Overwriting key 10 leaves that figure unchanged, the seek prints 0, and the value written
     * last is printed.
     */
    public static void main(String[] args) throws IOException {
        MemSortedKV store = new MemSortedKV();
        byte[] key = new byte[8], value = new byte[8];
        for (long i = 0; i < 10000; i += 2) {
            BytesUtil.long2Bytes(i, key, 0);
            BytesUtil.long2Bytes(i, value, 0);
            store.put(key, 0, key.length, value, 0, value.length);
        }
        System.out.println(store.count());
        System.out.println(store.heapSize());
        long l = 10;
        BytesUtil.long2Bytes(l, key, 0);
        BytesUtil.long2Bytes(30l, value, 0);
        store.put(key, 0, key.length, value, 0, value.length);
        System.out.println(store.heapSize());
        Cursor cursor = store.getCursor();
        System.out.println(cursor.seekTo(key, 0, key.length));

        KeyValue kv = cursor.currKeyValue();
        for (int i = 0; i < kv.valueLength(); i += 8)
            System.out.printf("%d ", BytesUtil.bytes2Long(kv.buffer(), kv.valueOffset() + i));
        System.out.println();
    }

}
