package com.midadex.isimilar.io.file;

/**
 * 软引用的数据块缓存, 可由多个 HFile.Reader 共享
 */
public class SimpleBlockCache extends org.apache.hadoop.hbase.io.hfile.SimpleBlockCache implements BlockCache {
}
