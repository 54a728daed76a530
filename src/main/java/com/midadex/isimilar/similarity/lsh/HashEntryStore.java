/*
 * Maps hash keys to sets of point ids, buffering writes in memory and merging them into a sorted
 * key-value store. In write mode, put adds an id to its key's in-memory set and tracks a rough
 * heap estimate, and flush merges each buffered set with the stored one and writes it back. Reads
 * combine the stored and buffered sets, while read-only mode caches stored results instead. close
 * forces a final flush before closing the store.
 */
package com.midadex.isimilar.similarity.lsh;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.SerializeUtil;
import com.midadex.isimilar.io.cache.Cache;
import com.midadex.isimilar.io.cache.SimpleMemCache;
import com.midadex.isimilar.io.kv.HugeSortedKV;
import com.midadex.isimilar.io.kv.KeyValue;
import com.midadex.isimilar.io.kv.MemSortedKV;
import com.midadex.isimilar.io.kv.SortedKV;
import com.midadex.isimilar.io.kv.SortedKVConfig;
import com.midadex.isimilar.util.ByteArray;
import com.midadex.isimilar.util.ImmutableBytes;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 保存HashKey 和 Id的关系。 <br>
 * 可以支持单线程写多线程读操作
 * 
 * 
 * 
 */
class HashEntryStore {
    
    /**
     * Flush threshold for the estimated buffer size in bytes: 20 * 1024 * 1024 = 20,971,520.
     */
    public static final int MEM_FLUSH_SIZE = 20 * 1024 * 1024; // 写buffer大小
    private SortedKV binaryData;
    /**
     * Volatile because flush swaps in a new map while get reads it without holding the store lock.
     */
    private volatile ConcurrentHashMap<ByteArray, KeySet> entries; // 保存更新的key
                                                                   // id关系
    private AtomicInteger heapSize;
    private boolean readOnly;
    
    
    public static HashEntryStore open(Directory dir, boolean readOnly, Config conf) throws IOException {
        // The block size is set on conf before the HugeSortedKV is built so that the store is
        // created with it.
        SortedKVConfig.setHFileBlockSize(conf, 8192); // use 8k block
        SortedKV data = new HugeSortedKV(dir, conf);
        return new HashEntryStore(data, readOnly);
    }
    
    private boolean needFlush = true; // 是否需要flush 对于memory sorted key需要设为false
    private Cache<ByteArray, KeySet> keySetCache = null;
    
    
    private HashEntryStore(SortedKV data, boolean readOnly) {
        this.binaryData = data;
        this.readOnly = readOnly;
        // Read-only stores get only the cache, so entries and heapSize stay null and the write
        // paths must not run.
        if (readOnly) {
            keySetCache = new SimpleMemCache<ByteArray, KeySet>();
        } else {
            heapSize = new AtomicInteger();
            entries = new ConcurrentHashMap<ByteArray, KeySet>();
        }
        // With a MemSortedKV, puts never trigger a flush, but close still forces one in write
        // mode.
        if (data instanceof MemSortedKV) {
            needFlush = false;
        }
    }
    
    
    public synchronized void put(byte[] hashKey, final long pointId) throws IOException {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only");
        }
        ByteArray key = new ByteArray(hashKey);
        
        KeySet ids = entries.get(key);
        if (ids == null) {
            ids = new KeySet(5);
            // If another thread inserted the key first, its set is reused so no ids are split
            // across two sets.
            if (entries.putIfAbsent(key, ids) != null) {
                ids = entries.get(key);
            }
            // Rough cost of a new key; each id adds 8 more below, so a key with one id counts 72.
            heapSize.addAndGet(64); // 统计大致的堆空间大小
        }
        
        // 再进行pointId的设置和合并
        synchronized (ids) {
            ids.add(pointId);
        }
        
        // 决定是否进行flush操作
        if (needFlush && heapSize.addAndGet(8) > MEM_FLUSH_SIZE) {
            flush(false);
        }
    }
    
    // 将内存的Key和值写入到磁盘文件
    private synchronized void flush(boolean force) throws IOException {
        // close passes force true to write regardless of size.
        if (!force && heapSize.get() < MEM_FLUSH_SIZE) {
            return; // 条件不满足取消flush操作
        }
        Map<ByteArray, KeySet> tmp = entries;
        for (Map.Entry<ByteArray, KeySet> entry : tmp.entrySet()) {
            byte[] key = entry.getKey().getData();
            // The stored set is read first so buffered ids are added to earlier flushes rather
            // than replacing them.
            KeySet oldSet = getFromFile(key); // 获取 file set数据
            if (oldSet != null) {
                oldSet.add(entry.getValue());
            } else {
                oldSet = entry.getValue();
            }
            ImmutableBytes bytes = SerializeUtil.writeObjectToByteArray(oldSet);
            binaryData.put(key, 0, key.length, bytes.getBytes(), bytes.getOffset(), bytes.getLength());
        }
        // Replacing the map drops the flushed buffer so later puts start empty.
        entries = new ConcurrentHashMap<ByteArray, KeySet>();
    }
    
    /**
     * 根据哈希值获取其所有的point id
     */
    public KeySet get(final byte[] hashKey) throws IOException {
        KeySet result = null;
        if (readOnly) {
            ByteArray warpKey = new ByteArray(hashKey);
            result = keySetCache.get(warpKey); // 只读模式使用共享缓存
            if (result == null) {
                result = getFromFile(hashKey);
                // Missing keys cache an empty KeySet, so repeat lookups skip the file read.
                keySetCache.put(warpKey, (result == null ? new KeySet() : result));
            }
        } else {
            // 进行合并
            result = getFromFile(hashKey);
            // 获取内存中的记录
            KeySet memKeySet = entries.get(new ByteArray(hashKey));
            if (memKeySet != null) {
                // Locks the buffered set as put does while its ids are copied into the result.
                synchronized (memKeySet) {
                    if (result == null) {
                        result = new KeySet();
                    }
                    result.add(memKeySet);
                }
            }
        }
        
        return result;
    }
    
    // 从文件中直接获取key 和 id set
    private KeySet getFromFile(byte[] hashKey) throws IOException {
        // The value bytes are decoded into a fresh KeySet using the buffer offset and length, and
        // null is returned when the key is absent.
        KeyValue kv = binaryData.get(hashKey, 0, hashKey.length);
        KeySet ks = (kv == null ? null : SerializeUtil.readWritableFromByteArray(new KeySet(), kv.buffer(),
                kv.valueOffset(), kv.valueLength()));
        return ks;
    }
    
    public void close() throws IOException {
        if (!readOnly) {
            flush(true);
        }
        
        binaryData.close();
    }
    
}
