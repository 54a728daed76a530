/*
 * Lists the shard names one shard server holds for one warehouse. It travels inside ServerLoad and
 * is built by ShardServer.buildShardLoad.
 */
package com.midadex.isimilar.distributed.protocol;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.io.Writable;

/**
 * The shards of one warehouse that a shard server serves.
 */
public class ShardLoad implements Writable {
	private String warehouse;
	private String[] shardNames;

	public ShardLoad() {
	}

	public ShardLoad(String warehouse, String[] shardNames) {
		this.warehouse = warehouse;
		this.shardNames = shardNames;
	}

	public String getWarehouse() {
		return warehouse;
	}

	public String[] getShardNames() {
		return shardNames;
	}

	public int shardCount() {
		return shardNames.length;
	}

	public void write(DataOutput out) throws IOException {
		out.writeUTF(warehouse);
		// Layout: the warehouse, the name count, then each name. readFields reads them back in the
		// same order. The array length comes from the stream, so a count of 0 gives an empty
		// array.
		out.writeInt(shardNames.length);
		for (String shardName : shardNames) {
			out.writeUTF(shardName);
		}
	}

	public void readFields(DataInput in) throws IOException {
		warehouse = in.readUTF();
		shardNames = new String[in.readInt()];
		for (int i = 0; i < shardNames.length; i++) {
			shardNames[i] = in.readUTF();
		}
	}

	@Override
	public String toString() {
		return warehouse + " " + Arrays.toString(shardNames);
	}
}
