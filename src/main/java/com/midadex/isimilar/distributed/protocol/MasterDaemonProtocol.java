package com.midadex.isimilar.distributed.protocol;

import com.midadex.isimilar.SimilarException;

import java.io.IOException;

import org.apache.hadoop.ipc.VersionedProtocol;

/**
 * Protocol of the daemon servers to the Master.
 */
public interface MasterDaemonProtocol extends VersionedProtocol {

	/**
	 * register a daemon server whose RPC listens on the port
	 * 
	 * @return the host name of the daemon server as the master sees it
	 */
	String daemonServerStartup(int port, long time) throws SimilarException, IOException;

	/**
	 * @return false if the master ignores the report
	 */
	boolean daemonServerReport(String serverName, ServerLoad serverLoad);
}
