/*
 * Opens one zookeeper session and turns its calls into plain booleans, nulls and logs. The
 * constructor blocks until the watcher sees SyncConnected or the timeout passes, then creates the
 * base znodes. Each later call goes straight to that session. The same watcher runs the registered
 * expiry handlers when the session expires. A facade is usable only after its constructor returns.
 */
package com.midadex.isimilar.distributed.util;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.distributed.DConstants;
import com.midadex.isimilar.util.FileUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * ZooKeeperFacade wraps a zookeeper session: connects to the quorum named by
 * <code>isimilar.zk.quorum</code>, makes sure iSimilar's znodes exist, and
 * turns zookeeper's checked exceptions into plain results.
 */
public class ZooKeeperFacade {
	private static final Logger LOG = Logger.getLogger(ZooKeeperFacade.class);

	/**
	 * called when the zookeeper session expired
	 */
	public interface ZkExpiredHandler {
		void handle();
	}

	private final ZooKeeper zooKeeper;
	private final List<ZkExpiredHandler> expiredHandlers = new CopyOnWriteArrayList<ZkExpiredHandler>();

	/**
	 * @throws IllegalStateException when the quorum can't be reached in the session timeout
	 */
	public ZooKeeperFacade(Config conf) {
		// The defaults are localhost:2181 and 30000 ms. The timeout serves both as the session
		// timeout and as the wait for the first connection.
		String quorum = conf.getProperty("isimilar.zk.quorum", "localhost:2181");
		int timeout = conf.getInt("isimilar.zk.session.timeout", 30000);
		// The count of one is released by the first SyncConnected. Later reconnects count down
		// again with no effect.
		final CountDownLatch connected = new CountDownLatch(1);
		try {
			zooKeeper = new ZooKeeper(quorum, timeout, new Watcher() {
			@Override
			public void process(WatchedEvent event) {
					if (event.getState() == Event.KeeperState.SyncConnected) {
						connected.countDown();
					} else if (event.getState() == Event.KeeperState.Expired) {
						LOG.warn("zookeeper session expired");
						for (ZkExpiredHandler handler : expiredHandlers)
							handler.handle();
					}
				}
			});
			// On timeout the half-open session is closed before the exception, so it is not left
			// running.
			if (!connected.await(timeout, TimeUnit.MILLISECONDS)) {
				close();
				throw new IllegalStateException("Can't connect to zookeeper " + quorum);
			}
		} catch (IOException e) {
			// If the ZooKeeper constructor itself throws, zooKeeper was never assigned, so there
			// is nothing to close here.
			throw new IllegalStateException("Can't connect to zookeeper " + quorum, e);
		} catch (InterruptedException e) {
			close();
			throw new IllegalStateException("Interrupted while connecting to zookeeper " + quorum, e);
		}
		// The root is created first, because zookeeper does not create missing parents. A node
		// that already exists returns false without a log, so every start can repeat this, and the
		// results are ignored.
		for (String node : new String[] { "/isimilar_v2", DConstants.ZNODE_WAREHOUSE,
				DConstants.ZNODE_DISABLED_WAREHOUSE, DConstants.ZNODE_TAG, DConstants.ZNODE_UID,
				DConstants.ZNODE_INDEX_SHARD, DConstants.ZNODE_SERVERS })
			createZNode(node, null, CreateMode.PERSISTENT);
	}

	public void addExpiredHandler(ZkExpiredHandler handler) {
		expiredHandlers.add(handler);
	}

	public ZooKeeper getZooKeeper() {
		return zooKeeper;
	}

	public void close() {
		try {
			zooKeeper.close();
		} catch (InterruptedException e) {
			LOG.warn("close zookeeper interrupted", e);
		}
	}

	public boolean znodeExist(String path, Watcher watcher) {
		try {
			return zooKeeper.exists(path, watcher) != null;
		} catch (KeeperException e) {
			LOG.warn("exists " + path + " failed", e);
		} catch (InterruptedException e) {
			LOG.warn("exists " + path + " interrupted", e);
		}
		// Absent nodes and failed calls both end here as false.
		return false;
	}

	/**
	 * @return the data of the node, null when it is absent
	 */
	public byte[] znodeData(String path, Watcher watcher) {
		try {
			return zooKeeper.getData(path, watcher, null);
		} catch (KeeperException e) {
			// A missing node is an expected answer, so only other errors are logged. Both cases
			// return null.
			if (e.code() != KeeperException.Code.NONODE)
				LOG.warn("get data of " + path + " failed", e);
		} catch (InterruptedException e) {
			LOG.warn("get data of " + path + " interrupted", e);
		}
		return null;
	}

	public List<String> znodeChildren(String path, Watcher watcher) {
		try {
			return zooKeeper.getChildren(path, watcher);
		} catch (KeeperException e) {
			LOG.warn("get children of " + path + " failed", e);
		} catch (InterruptedException e) {
			LOG.warn("get children of " + path + " interrupted", e);
		}
		// Null means the call failed, unlike an empty list, which means a node with no children.
		return null;
	}

	/**
	 * @return false when the node exists already or can't be created
	 */
	public boolean createZNode(String path, byte[] data, CreateMode mode) {
		try {
			zooKeeper.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, mode);
			return true;
		} catch (KeeperException e) {
			// Like the other calls, an existing node is not logged; it and a real failure both
			// return false.
			if (e.code() != KeeperException.Code.NODEEXISTS)
				LOG.warn("create " + path + " failed", e);
		} catch (InterruptedException e) {
			LOG.warn("create " + path + " interrupted", e);
		}
		return false;
	}

	public boolean setZNodeData(String path, byte[] data) {
		try {
			// Version -1 matches any version, so the write replaces whatever is there without a
			// version check.
			zooKeeper.setData(path, data, -1);
			return true;
		} catch (KeeperException e) {
			LOG.warn("set data of " + path + " failed", e);
		} catch (InterruptedException e) {
			LOG.warn("set data of " + path + " interrupted", e);
		}
		return false;
	}

	public boolean znodeDelete(String path) {
		try {
			// Version -1 deletes whatever version is present. Zookeeper refuses to delete a node
			// that has children; that error is logged and gives false.
			zooKeeper.delete(path, -1);
			return true;
		} catch (KeeperException e) {
			if (e.code() != KeeperException.Code.NONODE)
				LOG.warn("delete " + path + " failed", e);
		} catch (InterruptedException e) {
			LOG.warn("delete " + path + " interrupted", e);
		}
		return false;
	}

	/**
	 * leaves a watcher on the node, whether it exists or not
	 */
	public void watchZNode(String path, Watcher watcher) {
		// Zookeeper's exists leaves a watch whether the node exists or not. The watch fires on the
		// node's creation, deletion or data change.
		znodeExist(path, watcher);
	}

	public static String joinPath(String parent, String child) {
		return FileUtil.joinPath(parent, child);
	}
}
