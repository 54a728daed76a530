package com.midadex.isimilar.distributed.server;

import com.midadex.isimilar.distributed.ServerAddress;
import com.midadex.isimilar.distributed.protocol.MasterDaemonProtocol;
import com.midadex.isimilar.distributed.util.ZooKeeperFacade;
import com.midadex.isimilar.io.SerializeUtil;

import java.io.IOException;

import org.apache.hadoop.ipc.RPC;
import org.apache.log4j.Logger;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

/**
 * MasterTracker uses zookeeper to track the master.
 * 
 * The tracking strategy is:
 * <ul>
 * <li>try to fetch Master's address from znode; see
 * {@link #getMasterAndWaitIfPossible()}</li>
 * <li>if Master is not setted, wait until it is setted; see
 * {@link #masterStartup()}, {@link #getMasterAndWaitIfPossible()}</li>
 * <li>if Master is failed, it will try to read Master's new address from
 * znode; see {@link #resetMaster()}</li>
 * </ul>
 */
class MasterTracker {
	private static final Logger LOG = Logger.getLogger(DaemonServer.class);
	private final ZooKeeperFacade zk;
	private ServerAddress masterAddress;
	private MasterDaemonProtocol master = null;
	// masterWaitLock will 'notify' if master created
	private final Object masterWaitLock = new Object();
	/**
	 * ZooKeeper watches fire once; readMasterAddress passes this watcher on every read so it stays
	 * armed.
	 */
	private final Watcher masterWatcher = new Watcher() {
		@Override
		public void process(WatchedEvent event) {
			if (!event.getPath().equals("/isimilar_v2/master")) {
				return;
			}
			switch (event.getType()) {
				case NodeCreated :
					masterStartup();
					break;
				case NodeDeleted :
					resetMaster();
					break;
				default :
					// other events are ignored
					break;
			}
		}
	};

	/**
	 * Blocks with no timeout until a master znode exists.
	 */
	MasterTracker(ZooKeeperFacade zk) throws InterruptedException {
		this.zk = zk;
		getMasterAndWaitIfPossible();
	}

	/**
	 * If the node is gone, masterAddress becomes null and getMaster returns null until NodeCreated
	 * supplies a new address.
	 */
	private synchronized void resetMaster() {
		if (master != null) {
			RPC.stopProxy(master);
			master = null;
		}
		LOG.warn("lost master: " + this.masterAddress);
		masterAddress = readMasterAddress();
	}

	/**
	 * Wakes the constructor if it is waiting in getMasterAndWaitIfPossible.
	 */
	private synchronized void masterStartup() {
		masterAddress = readMasterAddress();
		synchronized (masterWaitLock) {
			masterWaitLock.notify();
		}
	}

	private ServerAddress readMasterAddress() {
		byte[] data = zk.znodeExist("/isimilar_v2/master", masterWatcher) ? zk.znodeData(
				"/isimilar_v2/master", masterWatcher) : null;
		if (data != null) {
			ServerAddress address = new ServerAddress();
			try {
				address = SerializeUtil.readWritableFromByteArray(address, data);
			} catch (IOException e) {
				throw new IllegalStateException("deserialize master address failed");
			}
			LOG.info("Master is: " + address);
			return address;
		} else {
			return null;
		}
	}

	private void getMasterAndWaitIfPossible() throws InterruptedException {
		if (!zk.znodeExist("/isimilar_v2/master", masterWatcher)) {
			LOG.info("Master is not startup, waitting......");
			synchronized (masterWaitLock) {
				// The address is re-read under the lock, so a node created between the existence
				// check and the wait is not missed.
				while ((masterAddress = readMasterAddress()) == null) {
					masterWaitLock.wait();
				}
			}
		} else {
			masterAddress = readMasterAddress();
		}
	}

	/**
	 * The proxy is built lazily and cached until resetMaster clears it; returns null while no
	 * address is known. Proxy creation failure is rethrown unchecked.
	 */
	synchronized MasterDaemonProtocol getMaster() {
		if (master == null &&  masterAddress != null) {
			org.apache.hadoop.conf.Configuration conf = new org.apache.hadoop.conf.Configuration();
			// Limits connection attempts so a dead master fails quickly instead of stalling the
			// caller.
			conf.set("ipc.client.connect.max.retries", String
					.valueOf(3));
			try {
				master = (MasterDaemonProtocol) RPC.getProxy(MasterDaemonProtocol.class, 1,
						masterAddress.getAddress(), conf);
			} catch (IOException e) {
				throw new RuntimeException("Get MasterDaemonProtocol Proxy failed", e);
			}
		}
		return master;
	}

}
