/*
 * Holds a host name and port in a form Hadoop can serialize as a Writable, writing the host as UTF
 * and then the port as an int, and builds an InetSocketAddress on demand.
 */
package com.midadex.isimilar.distributed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.hadoop.io.Writable;

public class ServerAddress implements Writable {
	private int port;
	private String hostName;

	public ServerAddress() {
	}

	public ServerAddress(String hostName, int port) {
		this.port = port;
		this.hostName = hostName;
	}

	public ServerAddress(InetSocketAddress address) {
		this.port = address.getPort();
		this.hostName = address.getHostName();
	}

	public InetSocketAddress getAddress() {
		return new InetSocketAddress(hostName, port);
	}

	@Override
	public String toString() {
		// An address with no host prints as an empty string, whatever the port.
		return hostName == null ? "" : String.format("%s:%d", hostName, port);
	}

	public void readFields(DataInput in) throws IOException {
		hostName = in.readUTF();
		port = in.readInt();
	}

	public void write(DataOutput out) throws IOException {
		// writeUTF cannot take null, so a null host is written as an empty string, and reading it
		// back gives an empty host rather than null.
		if (hostName == null)
			out.writeUTF("");
		else
			out.writeUTF(hostName);
		out.writeInt(port);
	}

	public boolean equals(Object obj) {
		ServerAddress other = (ServerAddress) obj;
		if (hostName == null) {
			if (other.hostName != null)
				return false;
		} else if (!hostName.equals(other.hostName))
			return false;
		if (port != other.port)
			return false;
		return true;
	}

	public int hashCode() {
		return (hostName == null ? 0 : hostName.hashCode()) + port * 31;
	}

}
