package com.midadex.isimilar.distributed.protocol;

import org.apache.hadoop.ipc.VersionedProtocol;

/**
 * Protocol of the cluster console to the Master: the daemon servers, their
 * load, and their shutdown.
 */
public interface ClusterProtocol extends VersionedProtocol {

	String[] listServers();

	/**
	 * @return the last load the server reported, null if it is unknown
	 */
	ServerLoad getServerLoad(String serverName);

	/**
	 * @return false if the server is unknown
	 */
	boolean shutdownServer(String serverName, String why);

	/**
	 * shutdown every daemon server and then the master
	 */
	void shutdownCluster();
}
