package com.midadex.isimilar.distributed.protocol;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

/**
 * The addresses of a daemon server: its RPC port and the port of its shard
 * server. Kept in its znode under /isimilar_v2/servers.
 */
public class ServerInfo implements Writable {
	private String hostName;
	private int port;
	private int shardServerPort;

	public ServerInfo() {
	}

	public ServerInfo(String hostName, int port, int shardServerPort) {
		this.hostName = hostName;
		this.port = port;
		this.shardServerPort = shardServerPort;
	}

	/**
	 * @return the name of the daemon server, "host:port"
	 */
	public static String toServerName(String hostName, int port) {
		return hostName + ":" + port;
	}

	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return port;
	}

	public int getShardServerPort() {
		return shardServerPort;
	}

	public void write(DataOutput out) throws IOException {
		out.writeUTF(hostName);
		out.writeInt(port);
		out.writeInt(shardServerPort);
	}

	public void readFields(DataInput in) throws IOException {
		hostName = in.readUTF();
		port = in.readInt();
		shardServerPort = in.readInt();
	}

	@Override
	public String toString() {
		return toServerName(hostName, port) + ", shard server port " + shardServerPort;
	}
}
