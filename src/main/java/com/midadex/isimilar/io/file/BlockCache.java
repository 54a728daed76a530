package com.midadex.isimilar.io.file;

/**
 * HFile 数据块的缓存, 即 hbase 的 BlockCache
 */
public interface BlockCache extends org.apache.hadoop.hbase.io.hfile.BlockCache {
}
