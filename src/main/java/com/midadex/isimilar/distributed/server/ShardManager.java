/*
 * Applies shard online and offline actions for the daemon and owns the ShardServer that answers
 * shard queries. handle accepts the two shard types; handleShardAction checks that the shard's
 * transition znode exists and then queues the work on the daemon's thread pool. The worker either
 * unzips the shard from the URL in its ZooKeeper metadata into a per-shard directory and adds it
 * to the ShardServer, or removes it and deletes that directory. It then writes a
 * ShardTransitionData result, with any install exception, back to the same znode. The daemon's zk
 * and serverDir must be set before construction.
 */
package com.midadex.isimilar.distributed.server;

import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.distributed.DConstants;
import com.midadex.isimilar.distributed.protocol.Action;
import com.midadex.isimilar.distributed.protocol.ShardHelper;
import com.midadex.isimilar.distributed.protocol.ShardLoad;
import com.midadex.isimilar.distributed.protocol.ShardTransitionData;
import com.midadex.isimilar.distributed.util.ZooKeeperFacade;
import com.midadex.isimilar.io.LocalFSDirectory;
import com.midadex.isimilar.io.SerializeUtil;
import com.midadex.isimilar.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Manage all IndexShard of this DaemonServer
 */
class ShardManager implements ActionHandler {
	private static final Logger LOG = Logger.getLogger(DaemonServer.class);
	private final ZooKeeperFacade zk;
	private final ShardServer shardServer;
	private final File shardDir;
	private final DaemonServer daemonServer;

	ShardManager(DaemonServer server) throws IOException {
		this.daemonServer = server;
		this.zk = daemonServer.zk;
		shardDir = new File(daemonServer.serverDir, "shard");
		// The shard server listens on its own configured port, separate from the daemon's RPC
		// port.
		shardServer = ShardServer.start((server.conf.getInt(
				"isimilar.distributed.server.shard.port", DConstants.SHARD_SERVER_PORT)));
	}

	@Override
	public void handle(Action action) throws Exception {
		switch (action.getActionType()) {
			case INDEX_SHARD_ONLINE :
			case INDEX_SHARD_OFFLINE :
				handleShardAction(action);
				break;
			default :
				LOG.warn(String.format("Ignore action %s @ %s", action.getActionType()
						.name(), new Date().toString()));
		}
	}

	private void handleShardAction(final Action action) {
		final Action.Type type = action.getActionType();
		final String shardName = (String) action.getParam();
		String node = ShardTransitionData.getTransitionZNode(shardName);
		// Checked on the calling thread so a missing znode fails the RPC call itself rather than a
		// background job.
		if (!zk.znodeExist(node, null)) {
			throw new IllegalStateException("Node is not exist: node");
		}
		daemonServer.threadPool.submit(new Runnable() {
			@Override
			public void run() {
				handleShardAction0(type, shardName);
			}
		});
	}

	private void handleShardAction0(Action.Type type, String shardName) {
		// install or uninstall the shard, then publish the result (and the
		// failure reason, if any) as ShardTransitionData
		ShardTransitionData data;
		Exception e = null;
		if (type == Action.Type.INDEX_SHARD_OFFLINE) {
			uninstallShard(shardName);
		} else {
			try {
				installShard(shardName);
			} catch (Exception ex) {
				// An install failure is kept rather than thrown, so it is published in the result
				// and seen through ZooKeeper; e stays null on success.
				e = ex;
			}
		}
		data = new ShardTransitionData(daemonServer.getName(), shardName, type);
		data.setException(e);
		String node = ShardTransitionData.getTransitionZNode(shardName);
		byte[] dataBytes = SerializeUtil.writeWritableToByteArray(data).copyData();
		// The result overwrites the same transition znode checked before the job was queued.
		if (!zk.setZNodeData(node, dataBytes)) {
			// if update znode failed, Operator can't know
			// if the action operation is failed or succeed
			LOG.error("Update ShardTransitionData to znode " + node + " failed");
		}
	}

	private void uninstallShard(String shardName) {
		// - remove the shard from ShardServer
		// - clear related data
		if (shardServer.removeShard(shardName)) {
			// Files are deleted only if the ShardServer actually held the shard; an unknown name
			// changes nothing on disk.
			File shardPath = new File(shardDir, shardName);
			FileUtil.deleteDir(shardPath);
			// Reports the new load at once instead of waiting for the timer, and this also resets
			// the daemon's report clock.
			daemonServer.report();
			LOG.info("Uninstall shard successfully: " + shardName);
		} else {
			// or just ignore?
			LOG.warn("Uninstall a shard that is not exist: " + shardName);
		}
	}

	private void installShard(String shardName) throws IOException, SimilarException {
		// - read shard data from zk
		// - unzip data to shard path
		// - load data to Directory
		// - add Directory to IndexShard
		URL shardUri = ShardHelper.readShardMeta(zk, shardName).getResourceUrl();
		if (!shardServer.containsShard(shardName)) {
			File shardPath = new File(shardDir, shardName);
			// Each shard is unpacked under shardDir in a directory named after the shard, the same
			// path uninstallShard deletes.
			FileUtil.unzip(shardUri.openStream(), shardPath);
			shardServer.addShard(shardName, LocalFSDirectory.open(shardPath));
			daemonServer.report();
			LOG.info("Install shard successfully: " + shardName);
		} else {
			// or just ignore?
			LOG.warn("Install a exist shard: " + shardName);
		}
	}

	int getShardServerPort() {
		return shardServer.getBindAddress().getPort();
	}

	public ShardLoad[] getShardLoad() {
		return shardServer.buildShardLoad();
	}
}
