/*
 * Announces a running coordinator in ZooKeeper. The constructor takes the client settings and root
 * path from the already initialized SimilarKeeper. run executes on the thread started by
 * startService: it creates the persistent coordinate node if absent, then an ephemeral up child
 * tied to this client's session. runThread records whether the service was started, and checkState
 * enforces the call order.
 */
package com.midadex.isimilar.admin;

import com.midadex.isimilar.distributed.util.ZooKeeperFacade;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

public class Coordinate implements Runnable {

	public Coordinate() {
		keeper = SimilarKeeper.getInstance();
		zk = new ZooKeeperFacade(keeper.getConfig()).getZooKeeper();
		znodeCoordinate = ZooKeeperFacade.joinPath(
				keeper.getConfig().getProperty("isimilar.zk.path.isimilarroot",
						"/isimilar"), "coordinate");
		LOG.info("Coordinate initial...");
	}

	private static final Logger LOG = Logger.getLogger(Coordinate.class);

	private SimilarKeeper keeper;

	private final ZooKeeper zk;

	private final String znodeCoordinate;

	private Thread runThread = null;

	@Override
	public void run() {
		try {
			if (zk.exists(znodeCoordinate, false) == null)
				zk.create(znodeCoordinate, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			// Ephemeral, so the up node disappears when the ZooKeeper session ends; a second
			// create while it exists fails and is only logged.
			zk.create(ZooKeeperFacade.joinPath(znodeCoordinate, "up"), null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
		} catch (Exception e) {
			e.printStackTrace();
			LOG.error("Start coordinate failed", e);
		}

		LOG.info("Coordinate is running...");
	}

	public synchronized void startService() {
		checkState(false);
		runThread = new Thread(this);
		runThread.start();
	}

	public void waitForExit() throws InterruptedException {
		checkState(true);
		runThread.join();
	}

	public void shutDown() {
		checkState(true);
		runThread.interrupt();
	}

	private void checkState(boolean run) {
		if (run && runThread == null) {
			throw new IllegalStateException("Coordinate is not running");
		}
		if (!run && runThread != null) {
			throw new IllegalStateException("Coordinate is running");
		}
	}

	public static void main(String args[]) throws InterruptedException, IOException {
		// The keeper must exist before the constructor runs, because getInstance throws when it
		// does not.
		if (!SimilarKeeper.isInited())
			SimilarKeeper.init(Configurations.getConfig("isimilar-core.properties"));
		Coordinate coordinate = new Coordinate();
		coordinate.startService();
		coordinate.waitForExit();
	}

}
