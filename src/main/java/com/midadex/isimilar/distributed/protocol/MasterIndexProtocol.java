package com.midadex.isimilar.distributed.protocol;

import com.midadex.isimilar.SimilarException;

import java.io.IOException;

import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.ipc.VersionedProtocol;

/**
 * Protocol of the shard console to the Master: index shards and their
 * assignment to the daemon servers.
 */
public interface MasterIndexProtocol extends VersionedProtocol {

	void addShard(String shardName, String shardUri) throws SimilarException, IOException;

	void addAndAssignShard(String shardName, String shardUri) throws SimilarException, IOException;

	void assign(String shardName) throws SimilarException, IOException;

	/**
	 * assign the shard to the expected server, or to one the master chooses
	 * if it is null
	 */
	void reassign(String shardName, String expectedServer) throws SimilarException, IOException;

	/**
	 * @return false if the shard is not assigned
	 */
	boolean unassign(String shardName) throws SimilarException, IOException;

	/**
	 * remove an offline shard
	 */
	void removeShard(String shardName) throws SimilarException, IOException;

	/**
	 * @return shard name to its server name (or "unassigned"), null if the
	 *         warehouse is not exist or the master is in safe mode
	 */
	MapWritable getWarehouseShards(String warehouse);
}
