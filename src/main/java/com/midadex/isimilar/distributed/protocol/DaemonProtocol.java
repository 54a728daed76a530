package com.midadex.isimilar.distributed.protocol;

import org.apache.hadoop.ipc.VersionedProtocol;

/**
 * Protocol of the Master to a daemon server.
 */
public interface DaemonProtocol extends VersionedProtocol {

	void doAction(Action action) throws Exception;

	void shutdown(String why);
}
