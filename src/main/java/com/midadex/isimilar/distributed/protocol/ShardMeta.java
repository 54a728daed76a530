package com.midadex.isimilar.distributed.protocol;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.URL;

import org.apache.hadoop.io.Writable;

/**
 * Metadata of an index shard, kept in its znode under /isimilar_v2/shards:
 * its name, the URL of its zip and its status.
 */
public class ShardMeta implements Writable {

	public enum Status {
		/** to be assigned to a daemon server */
		ONLINE,
		/** not to be assigned */
		OFFILE,
		/** not to be assigned until it is repaired */
		DIRTY
	}

	private String name;
	private URL resourceUrl;
	private Status status;

	public ShardMeta() {
	}

	public ShardMeta(String name, URL resourceUrl, Status status) {
		this.name = name;
		this.resourceUrl = resourceUrl;
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public URL getResourceUrl() {
		return resourceUrl;
	}

	public boolean isStatus(Status status) {
		return this.status == status;
	}

	public ShardMeta setStatus(Status status) {
		this.status = status;
		return this;
	}

	public void write(DataOutput out) throws IOException {
		out.writeUTF(name);
		out.writeUTF(resourceUrl.toString());
		out.writeUTF(status.name());
	}

	public void readFields(DataInput in) throws IOException {
		name = in.readUTF();
		resourceUrl = new URL(in.readUTF());
		status = Status.valueOf(in.readUTF());
	}

	@Override
	public String toString() {
		return name + " " + status + " " + resourceUrl;
	}
}
