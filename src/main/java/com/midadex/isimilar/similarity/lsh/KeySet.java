/*
 * Keeps a sorted, duplicate-free set of long point ids in an array whose slots past `size` are
 * spare capacity, so binary search gives both membership and the insertion point. `union` merges
 * many sets with a priority queue of cursors ordered by their current id. `add(KeySet)` does a
 * two-way merge. Both write into one reusable per-thread buffer and copy the result out.
 * Serialization stores the count and then each id as a variable-length delta from the previous
 * one, which `readFields` sums back. `get(long[])` sorts the caller's array and adopts it as is,
 * so any duplicates in it stay.
 */
package com.midadex.isimilar.similarity.lsh;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.PriorityQueue;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

/**
 * 保存LSH哈希值到point id的集合<br>
 * 要实现快速的添加和检索，采用连续排序存放
 * 
 * 
 * 
 */
public class KeySet implements Writable, Cloneable {
    
    // 用于并集求左右指针
    private static class PosSet implements Comparable<PosSet> {
        /**
         * Cursor into `set`, starting at its first id; `union` only wraps non-empty sets, so
         * `getCurrId` is valid until `moveNext` returns false.
         */
        int pos = 0;
        KeySet set;
        
        PosSet(KeySet set) {
            this.set = set;
        }
        
        /**
         * Returns false once the cursor passes the last id, and `union` then leaves this cursor
         * out of the queue.
         */
        boolean moveNext() {
            if (++pos < set.size()) {
                return true;
            } else {
                return false;
            }
        }
        
        long getCurrId() {
            return set.get(pos);
        }
        
        @Override
        public int compareTo(PosSet o) {
            
            // Orders cursors by their current id, so the queue head always holds the smallest id
            // not yet merged.
            return KeySet.sign(this.getCurrId() - o.getCurrId());
        }
        
    }
    
    private static final long[] EMPTY = new long[0];
    private static final int INCREASE_SIZE = 5; // 当数组空间不足时，每次增加5个单位
    /**
     * Per-thread scratch array shared by `union` and `add(KeySet)`; it grows to the largest merge
     * seen on that thread and is never shrunk, so results are always copied out of it before
     * returning.
     */
    private static final ThreadLocal<long[]> MERGE_BUFFER = new ThreadLocal<long[]>() {
        
        @Override
        protected long[] initialValue() {
            return EMPTY;
        }
    };
    
    
    /**
     * Only `ids[0..size)` is meaningful and is sorted ascending; any longer tail is spare room for
     * `add`.
     */
    private long[] ids = EMPTY;
    private int size = 0;
    
    
    /**
     * Adopts the array without copying and counts every slot as filled, so the array must already
     * be sorted.
     */
    private KeySet(long[] ids) {
        if (ids == null) {
            throw new NullPointerException();
        }
        this.ids = ids;
        this.size = ids.length;
    }
    
    
    public KeySet() {
    }
    
    
    /**
     * Reserves capacity only; the set still starts empty with `size` 0.
     */
    public KeySet(int initSize) {
        if (initSize > 0) {
            ids = new long[initSize];
        } else {
            ids = EMPTY;
        }
    }
    
    
    public int size() {
        return size;
    }
    
    
    /**
     * 添加id到Key set<br>
     * 不允许重复添加
     * 
     * @param id
     */
    public void add(final long id) {
        // The search covers just the filled prefix, so leftover values in spare slots never match.
        int index = Arrays.binarySearch(ids, 0, size, id);
        if (index < 0) { // not exist
            // A negative result encodes the insertion point as -(point)-1; for example, ids {3,7}
            // and id 5 give -2, so index becomes 1.
            index = 0 - index - 1;
            
            // 通过判断内存
            if (ids.length == size) {
                // Grows by a fixed five slots, and copies the left part and shifts the right part
                // by one in the same pass, leaving the gap at `index`.
                long[] newArray = new long[size + INCREASE_SIZE];
                if (index > 0) {
                    System.arraycopy(ids, 0, newArray, 0, index);
                }
                int remain = size - index;
                if (remain > 0) {
                    System.arraycopy(ids, index, newArray, index + 1, remain);
                }
                ids = newArray; // 更换内部数组
            } else if (index < size) {
                // `arraycopy` on overlapping ranges in one array behaves as if through a temporary
                // copy, so shifting right by one keeps every value.
                System.arraycopy(ids, index, ids, index + 1, size - index); // 相同数组内的copy
            }
            ids[index] = id;
            size++;
        }
        
    }
    
    /**
     * 根据排序序号获取point id
     * 
     * @param index
     * @return
     */
    public long get(final int index) {
        // Callers keep `index` below `size()`, because the array can be longer than the set.
        return ids[index];
    }
    
    /**
     * 判断集合中是否包含该id
     * 
     * @param id
     * @return
     */
    public boolean contains(final long id) {
        if (Arrays.binarySearch(ids, 0, size, id) >= 0) {
            return true;
        }
        return false;
    }
    
    /**
     * get key set from ids <br>
     * 从一系列ID得到其KeySet
     * 
     * @param ids
     * @return
     */
    public static KeySet get(long[] ids) {
        // Sorts the passed array in place, so the caller's array is reordered and becomes the
        // set's storage.
        Arrays.sort(ids);
        return new KeySet(ids);
    }
    
    
    /*
     * (non-Javadoc)
     * 
     * @see org.apache.hadoop.io.Writable#readFields(java.io.DataInput)
     */
    @Override
    public void readFields(DataInput in) throws IOException {
        // Reads the count, then rebuilds each id as a running sum of the deltas written by
        // `write`.
        size = in.readInt();
        ids = new long[size];
        if (size != 0) {
            long lastId = 0;
            for (int i = 0; i < size; i++) {
                lastId += WritableUtils.readVLong(in); // compress data
                ids[i] = lastId;
            }
        } else {
            ids = EMPTY;
        }
    }
    
    
    /*
     * (non-Javadoc)
     * 
     * @see org.apache.hadoop.io.Writable#write(java.io.DataOutput)
     */
    @Override
    public void write(DataOutput out) throws IOException {
        // For ids {100,105,230} this writes 3, then 100, 5 and 125, so close ids take few bytes
        // each.
        out.writeInt(size);
        
        long lastId = 0;
        for (int i = 0; i < size; i++) {
            WritableUtils.writeVLong(out, ids[i] - lastId); // only store diff
                                                            // bytes
            lastId = ids[i];
        }
    }
    
    
    /**
     * 求多个KeySet的并集
     * 
     * @param idSets
     * @return
     */
    public static KeySet union(KeySet... idSets) {
        if (idSets == null || idSets.length == 0) {
            return new KeySet();
        }
        
        int maxBufSize = 0;
        PriorityQueue<PosSet> sets = new PriorityQueue<PosSet>();
        for (KeySet set : idSets) {
            // Null and empty inputs are skipped; the sum of sizes is an upper bound on the union's
            // size, used to size the buffer.
            if (set != null && set.size() > 0) {
                maxBufSize += set.size();
                sets.add(new PosSet(set));
            }
        }
        
        switch (sets.size()) {
            case 0:
                return new KeySet();
            case 1:
                // A single non-empty input comes back as a copy, so changing the result cannot
                // alter that input.
                return sets.poll().set.clone(); // return clone result to avoid
                                                // the trap
            default:
        }
        
        long[] buffer = MERGE_BUFFER.get();
        if (buffer.length < maxBufSize) {
            buffer = new long[maxBufSize];
            MERGE_BUFFER.set(buffer);
        }
        
        PosSet tmp = null;
        // `id` holds the last id written; because cursors are polled in ascending order, equal ids
        // from different sets arrive one after another and only the first is kept.
        long id = -1;
        int bufPos = 0;
        // Polls the smallest cursor, emits its id if new, then advances and re-queues it; for
        // {1,4} and {2,4} the output is 1, 2, 4.
        while ((tmp = sets.poll()) != null) {
            long tmpId = tmp.getCurrId();
            if (tmpId != id) { // 相同点ID不再添加
                buffer[bufPos++] = tmpId;
                id = tmpId;
            }
            if (tmp.moveNext()) {
                sets.add(tmp);
            }
        }
        
        // Copies exactly `bufPos` ids, because the buffer stays with the thread for later merges.
        KeySet newSet = new KeySet(Arrays.copyOf(buffer, bufPos));
        
        return newSet;
    }
    
    /**
     * merge set
     * 
     * @param set
     */
    public void add(KeySet set) {
        if (set == null || set.size() == 0) {
            return;
        }
        
        int maxLen = size + set.size;
        long[] buffer = MERGE_BUFFER.get();
        if (buffer.length < maxLen) {
            buffer = new long[maxLen];
            MERGE_BUFFER.set(buffer);
        }
        
        int i = 0, j = 0, pos = 0;
        while (i < size && j < set.size) {
            // The sign of the difference picks the smaller side; an id present in both is written
            // once and both cursors advance.
            switch (sign(ids[i] - set.ids[j])) {
                case -1:
                    buffer[pos++] = ids[i++];
                    break;
                case 0:
                    buffer[pos++] = ids[i++];
                    j++;
                    break;
                case 1:
                    buffer[pos++] = set.ids[j++];
                    
            }
        }
        
        // At most one of these tail loops runs, appending whatever remains of the unfinished side.
        while (i < size) {
            buffer[pos++] = ids[i++];
        }
        while (j < set.size) {
            buffer[pos++] = set.ids[j++];
        }
        
        // Keeps the current array when the merged ids fit and allocates an exact-size one
        // otherwise.
        if (pos > ids.length) {
            ids = new long[pos];
        }
        
        System.arraycopy(buffer, 0, ids, 0, pos);
        
        size = pos;
    }
    
    
    private static int sign(long num) {
        return num == 0 ? 0 : (num > 0 ? 1 : -1);
    }
    
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    public KeySet clone() {
        // Copies only the filled prefix, so the clone's capacity equals its size.
        KeySet newSet = new KeySet(size);
        newSet.size = size;
        System.arraycopy(ids, 0, newSet.ids, 0, size);
        return newSet;
    }
    
    
    /**
     * @param args
     */
    public static void main(String[] args) {
        // Builds three strictly increasing sequences with random steps of 1 to 10 and unions them
        // together with a null entry.
        long[] l1 = new long[10];
        long tmp = 0;
        for (int i = 0; i < l1.length; i++) {
            l1[i] = tmp + (long) (Math.random() * 10) + 1;
            tmp = l1[i];
        }
        
        long[] l2 = new long[15];
        tmp = 0;
        for (int i = 0; i < l2.length; i++) {
            l2[i] = tmp + (long) (Math.random() * 10) + 1;
            tmp = l2[i];
        }
        
        long[] l3 = new long[12];
        tmp = 0;
        for (int i = 0; i < l3.length; i++) {
            l3[i] = tmp + (long) (Math.random() * 10) + 1;
            tmp = l3[i];
        }
        KeySet set1 = KeySet.get(l1);
        KeySet set2 = KeySet.get(l2);
        KeySet set3 = KeySet.get(l3);
        
        KeySet set4 = KeySet.union(set1, set2, set3, null);
        set4.size();
    }
    
    
    public long[] keys() {
        // Trims storage to exactly `size` and returns the internal array itself, not a copy.
        if (ids.length != size) {
            long[] keys = new long[size];
            System.arraycopy(ids, 0, keys, 0, size);
            ids = keys;
        }
        
        return ids;
    }
    
}
