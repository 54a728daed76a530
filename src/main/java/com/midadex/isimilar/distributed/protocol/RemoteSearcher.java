package com.midadex.isimilar.distributed.protocol;

import com.midadex.isimilar.search.ImageSearcher;

import org.apache.hadoop.ipc.VersionedProtocol;

/**
 * Protocol of a shard server: searches its shards of the warehouse a
 * {@link com.midadex.isimilar.distributed.WarehouseQuery} names.
 */
public interface RemoteSearcher extends VersionedProtocol, ImageSearcher {
}
