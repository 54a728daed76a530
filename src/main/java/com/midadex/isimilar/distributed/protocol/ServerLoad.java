/*
 * Carries a daemon server's load report: one ShardLoad per warehouse it serves, plus the usable
 * space of the system temporary directory. The constructor takes that space reading when the
 * object is built, not when it is written. write and readFields use the same field order, so a
 * report read back has the same content as the one written.
 */
package com.midadex.isimilar.distributed.protocol;

import com.midadex.isimilar.util.FileUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.io.Writable;

/**
 * The load a daemon server reports: the shards it serves, and the free space
 * (MB) left in its temporary directory, where it unzips them.
 */
public class ServerLoad implements Writable {
	private ShardLoad[] shardLoads;
	private long freeSpaceMB;

	public ServerLoad() {
	}

	public ServerLoad(ShardLoad[] shardLoads) {
		this.shardLoads = shardLoads;
		// Shifting right by 20 divides by 1,048,576 and rounds down, so 5,000,000,000 usable bytes
		// become 4768 MB.
		this.freeSpaceMB = FileUtil.getSystemTmpDir().getUsableSpace() >> 20;
	}

	public ShardLoad[] getShardLoads() {
		return shardLoads;
	}

	public long getFreeSpaceMB() {
		return freeSpaceMB;
	}

	public void write(DataOutput out) throws IOException {
		// Layout: the count, each ShardLoad in turn, then the free space. write needs shardLoads
		// to be set, which the no-argument constructor leaves null until readFields runs.
		out.writeInt(shardLoads.length);
		for (ShardLoad shardLoad : shardLoads) {
			shardLoad.write(out);
		}
		out.writeLong(freeSpaceMB);
	}

	public void readFields(DataInput in) throws IOException {
		shardLoads = new ShardLoad[in.readInt()];
		for (int i = 0; i < shardLoads.length; i++) {
			shardLoads[i] = new ShardLoad();
			shardLoads[i].readFields(in);
		}
		freeSpaceMB = in.readLong();
	}

	@Override
	public String toString() {
		return new StringBuilder("shards ").append(Arrays.toString(shardLoads)).append(", free space ")
				.append(freeSpaceMB).append("MB").toString();
	}
}
