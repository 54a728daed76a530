/*
 * Declares a closeable key-value store contract: entries go in through put, are fetched or taken
 * out by key through get and remove, and are read in order through first, last and a Cursor. Keys
 * are passed as a byte array plus offset and length.
 */
package com.midadex.isimilar.io.kv;

import java.io.Closeable;
import java.io.IOException;

/**
 * 按key排序的Key-Value存储接口，为了方便读取和合并需要保持按照key的默认进行排序，也可以指定的key排序规则进行
 * 排序，底层实现需要做些维护工作。<br>
 *
 * 由于排序的限制，所以key不能重复，多次插入相同的key的实际结果
 * 是key最后一次插入的值为最终结果;key和value都为任意二进制数组。
 * 这里的二进制数组在内存中都是根据偏移量，长度来确定(offset,len),所以不同大小的key和value可以放在同一个二进制数组中!
 * <br>
 * 内存实现:<br>
 * MemSortedKV 利用 {@link java.util.concurrent.ConcurrentSkipListMap} 实现<br>
 *
 */
public interface SortedKV extends Closeable {


    /**
     * 获取这个存储中最小的{@link KeyValue}
     */
    KeyValue first() throws IOException;

    /**
     * 获取这个存储中最大的{@link KeyValue}
     */
    KeyValue last() throws IOException;

    /**
     * 添加到这个存储中，如果key已经在存储中，则替换为新的值!
     */
    void put(KeyValue kv) throws IOException;

    /**
     * Takes key and value as (offset, length) slices, so both may sit in one shared array; a
     * repeated key replaces the earlier value, as with put(KeyValue).
     */
    void put(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws IOException;

    /**
     * 获取某一个key对应的value，如果没有对应的{@link KeyValue}，则返回null
     */
    KeyValue get(byte[] key, int kOff, int kLen) throws IOException;


    /**
     * 删除key对应的value，如果存在对应的key的{@link KeyValue}，则返回，否则返回null
     */
    KeyValue remove(byte[] key, int kOff, int kLen) throws IOException;

    /**
     * 游标，使用完毕后最好关闭!
     */
    Cursor getCursor();
}
