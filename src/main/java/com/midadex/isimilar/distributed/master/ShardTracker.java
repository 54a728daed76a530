/*
 * Keeps the master's view of which server holds each shard and drives shard moves through
 * ZooKeeper. The sorted shard2Server map starts with every shard from ZooKeeper marked unassigned,
 * is filled from server reports until initAssign runs, and is then updated by transition
 * callbacks, shard add/remove and server shutdowns. Each assign, reassign or unassign creates an
 * ephemeral transition znode as a per-shard lock, asks the server to act, and a watcher runs a
 * callback once the server writes its result into that znode. After each successful change, the
 * daemon ShardServersTracker rewrites the warehouse's list of shard server addresses in ZooKeeper.
 */
package com.midadex.isimilar.distributed.master;

import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.SimilarException.DirtyShardException;
import com.midadex.isimilar.SimilarException.ShardExistException;
import com.midadex.isimilar.SimilarException.ShardInActionException;
import com.midadex.isimilar.SimilarException.ShardNotExistException;
import com.midadex.isimilar.distributed.protocol.Action;
import com.midadex.isimilar.distributed.protocol.ServerInfo;
import com.midadex.isimilar.distributed.protocol.ServerLoad;
import com.midadex.isimilar.distributed.protocol.ShardHelper;
import com.midadex.isimilar.distributed.protocol.ShardLoad;
import com.midadex.isimilar.distributed.protocol.ShardMeta;
import com.midadex.isimilar.distributed.protocol.ShardMeta.Status;
import com.midadex.isimilar.distributed.protocol.ShardTransitionData;
import com.midadex.isimilar.distributed.util.ZooKeeperFacade;
import com.midadex.isimilar.io.MemoryDataInput;
import com.midadex.isimilar.io.MemoryDataOutput;
import com.midadex.isimilar.io.SerializeUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Text;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

class ShardTracker implements ServerListener {

	private static final Logger LOG = Logger.getLogger(Master.class);

	/**
	 * Marker stored in shard2Server for a shard that exists but is held by no server;
	 * getAssignedServer turns it into null and getWarehouseShards into "unassigned".
	 */
	private static final String NULL_SERVER = "";

	/**
	 * Shard name to server name. A sorted map is used so that subMap(prefix, prefix + '~') yields
	 * the shards of one warehouse. A missing key means the shard is unknown, which
	 * confirmShardExist reports as ShardNotExistException.
	 */
	private final ConcurrentNavigableMap<String, String> shard2Server = new ConcurrentSkipListMap<String, String>();
	private final ZooKeeperFacade zk;
	private final Master master;
	private final ShardServersTracker shardServersTracker;
	/**
	 * Set when initAssign starts; from then on serverReport no longer overwrites assignments.
	 */
	private volatile boolean initAssign = false;;

	/**
	 * Seeded with reused assignments in initAssign, incremented when an assign moves a shard out
	 * of the unassigned state, and decremented on each successful unassign.
	 */
	private final AtomicInteger onlineShardCount = new AtomicInteger(0);
	private final ShardBalancer balancer;

	/**
	 * loadShard runs before the listener is registered, so the map already holds every known shard
	 * when the first server reports arrive.
	 */
	ShardTracker(Master master) {
		this.zk = master.zk;
		this.master = master;
		loadShard();
		master.serverTracker.addListener(this);
		shardServersTracker = new ShardServersTracker();
		balancer = new ShardBalancer(master);
	}

	/**
	 * Shards that a server has already reported are kept and counted as reused. Each remaining
	 * shard whose metadata is ONLINE is handed round-robin to the live servers through an
	 * asynchronous reassign. For example, with two servers and three such shards, they go to
	 * servers[0], servers[1] and servers[0]. If no server is up, the loop stops at the first
	 * unassigned shard.
	 */
	public void initAssign() {
		initAssign = true;

		int count = 0;
		int reuse = 0;
		String[] servers = master.serverTracker.getAllServersArray();

		// Reuse assignment reported by shard server
		for (Entry<String, String> entry : shard2Server.entrySet()) {
			if (!entry.getValue().equals(NULL_SERVER)) {
				reuse++;
				continue;
			}

			if (servers.length == 0) {
				break;
			}

			String shardName = entry.getKey();
			try {
				ShardMeta meta = ShardHelper.readShardMeta(zk, shardName);
				if (meta.isStatus(Status.ONLINE)) {
					// With an expected server, reassign sends the online action unless the shard
					// already sits there; the count grows on submission, not on success.
					reassignAsyn(shardName,
							servers[count % servers.length]);
					count++;
				}
			} catch (SimilarException e) {
				LOG.error(e);
			}
		}
		// Only reused shards are added here; newly assigned ones are counted in
		// AssignShardCallback when the server confirms.
		onlineShardCount.addAndGet(reuse);
		// Both background workers start only after the initial assignments have been submitted.
		shardServersTracker.start();
		balancer.start();

		LOG.info(new StringBuilder("init assgin completed,")
				.append(" total ").append(shard2Server.size())
				.append(" shards,").append(" assign ").append(count)
				.append(" shards,").append(" reuse ").append(reuse)
				.append(" assignments").toString());
	}

	/**
	 * Seeds shard2Server with each child of /isimilar_v2/shards marked unassigned; a null or empty
	 * child list leaves the map empty.
	 */
	private void loadShard() {
		List<String> shards = zk.znodeChildren("/isimilar_v2/shards", null);
		if (shards == null || shards.size() == 0) {
			return;
		}

		for (String shardName : shards) {
			shard2Server.put(shardName, NULL_SERVER);
		}
		LOG.info(new StringBuilder("Total shard count: ")
				.append(shard2Server.size()).toString());
	}

	public void addShard(String shardName, String shardUri, boolean assign)
			throws SimilarException {
		// putIfAbsent reserves the name first, so of two concurrent adds of the same shard the
		// second gets ShardExistException.
		if (shard2Server.putIfAbsent(shardName, NULL_SERVER) != null) {
			throw new ShardExistException(shardName);
		}

		boolean added = false;
		try {
			ShardHelper.addNewShard(zk, new ShardMeta(shardName, new URL(
					shardUri), assign ? Status.ONLINE : Status.OFFILE));
			added = true;
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Bad url", e);
		} finally {
			// Drops the reservation when URL parsing or the ZooKeeper write fails, so a failed add
			// leaves no map entry.
			if (!added) {
				shard2Server.remove(shardName);
			}
		}
		LOG.info(new StringBuilder("Add shard ").append(shardName)
				.append(" successed, uri is ").append(shardUri).toString());

		// The metadata is ONLINE only when assign is true, and only then is a server chosen;
		// otherwise the shard is stored as OFFILE.
		if (assign) {
			chooseAndAssign(shardName);
		}
	}

	/**
	 * Does nothing if a server already holds the shard. Otherwise it refuses a DIRTY shard, marks
	 * the metadata ONLINE if needed, and starts a transition to a random server; the map itself
	 * changes later, in AssignShardCallback.
	 */
	public void assign(String shardName) throws SimilarException {
		String server = confirmShardExist(shardName);

		if (server.equals(NULL_SERVER)) {
			ShardMeta meta = ShardHelper.readShardMeta(zk, shardName);
			if (meta.isStatus(Status.DIRTY))
				throw new DirtyShardException(shardName);

			if (!meta.isStatus(Status.ONLINE)) {
				ShardHelper.updateShardMeta(zk,
						meta.setStatus(Status.ONLINE));
			}

			chooseAndAssign(shardName);
		}
	}

	/**
	 * Runs from the ZooKeeper watcher after the target server writes its result. On success it
	 * records the new server. If the shard had a previous server, that server is told to take it
	 * offline (errors are only logged) and the online count stays the same; otherwise the count
	 * grows by one. On failure the map is left untouched.
	 */
	private class AssignShardCallback implements TransitionCallback {
		public void process(ShardTransitionData data) {
			String shardName = data.getShardName();
			String server = data.getServer();
			if (data.getException() == null) {
				String orginalServer = shard2Server.put(shardName, server);
				LOG.info(new StringBuilder("Assign shard '").append(shardName)
						.append("' to server '").append(server)
						.append("' successfully").toString());

				// The warehouse's server set may have changed, so it is queued for a rewrite.
				shardServersTracker.trackWarehouse(ShardHelper
						.getWarehouseName(shardName));

				if (!orginalServer.equals(NULL_SERVER)) {
					try {
						tellServerDoShardTransition(shardName, orginalServer,
								new Action(Action.Type.INDEX_SHARD_OFFLINE,
										shardName),
								new NoActionCallback());
					} catch (SimilarException e) {
						LOG.warn("Offline shard after reassign failed", e);
					}
				} else {
					onlineShardCount.incrementAndGet();
				}
			} else {
				LOG.error(
						new StringBuilder("Assign shard ").append(shardName)
								.append(" to server ").append(server)
								.append(" failed").toString(), data.getException());
			}
		}
	}

	/**
	 * Used for the follow-up offline action on the old server after a move, whose outcome needs no
	 * bookkeeping.
	 */
	private class NoActionCallback implements TransitionCallback {
		public void process(ShardTransitionData data) {
			// Do nothing.
		}
	}

	/**
	 * On success it marks the shard unassigned, lowers the online count and queues the warehouse
	 * for a server-list rewrite; on failure it only logs.
	 */
	private class UnassignShardCallback implements TransitionCallback {
		public void process(ShardTransitionData data) {
			String shardName = data.getShardName();
			String server = data.getServer();
			if (data.getException() != null) {
				LOG.error(
						new StringBuilder("Unassign shard ").append(shardName)
								.append(" from server ").append(server)
								.append(" failed").toString(), data.getException());
				return;
			}

			shard2Server.put(shardName, NULL_SERVER);
			onlineShardCount.decrementAndGet();

			LOG.info(new StringBuilder("Unassign shard ").append(shardName)
					.append(" from server ").append(server)
					.append(" successfully").toString());
			shardServersTracker.trackWarehouse(ShardHelper
					.getWarehouseName(shardName));
		}
	}

	/**
	 * Runs on the master's pool so the caller, such as serverShutdown, is not blocked; the Future
	 * is discarded, so exceptions are logged here.
	 */
	private void chooseAndAssignAsyn(final String shardName) {
		master.threadPool.submit(new Callable<Void>() {
			public Void call() throws Exception {
				try {
					chooseAndAssign(shardName);
				} catch (Exception e) {
					LOG.error(new StringBuilder("Assign shard ").append(shardName)
							.append(" failed").toString(), e);
				}
				return null;
			}
		});
	}

	/**
	 * Picks a live server other than the current one; when none qualifies the shard is left as is
	 * and only a warning is logged.
	 */
	private void chooseAndAssign(String shardName) throws SimilarException {
		String newServer = chooseServer(shard2Server.get(shardName));
		if (newServer != null) {
			LOG.info(new StringBuilder(shardName)
					.append(" will be assgined to server ").append(newServer)
					.toString());
			tellServerDoShardTransition(shardName, newServer, new Action(
					Action.Type.INDEX_SHARD_ONLINE, shardName),
					new AssignShardCallback());
		} else {
			LOG.warn(new StringBuilder("Ignore assgin shard ").append(shardName)
					.append(" for no shard server is chosen").toString());
		}
	}

	private void reassignAsyn(final String shardName, final String expectedServer) {
		master.threadPool.submit(new Callable<Void>() {
			public Void call() throws Exception {
				try {
					reassign(shardName, expectedServer);
				} catch (Exception e) {
					LOG.error(new StringBuilder("Reassign shard ").append(shardName)
							.append(" failed").toString(), e);
				}
				return null;
			}
		});
	}

	/**
	 * A null expected server means a random move away from the current server. Otherwise the
	 * online action goes to the expected server unless it already holds the shard. Unknown names
	 * throw ShardNotExistException.
	 */
	public void reassign(String shardName, String expectedServer)
			throws SimilarException {
		String server = confirmShardExist(shardName);
		if (expectedServer == null) {
			chooseAndAssign(shardName);
		} else if (!server.equals(expectedServer)) {
			tellServerDoShardTransition(shardName, expectedServer, new Action(
					Action.Type.INDEX_SHARD_ONLINE, shardName),
					new AssignShardCallback());
		}
	}

	/**
	 * Receives the result the server wrote into the transition znode.
	 */
	static interface TransitionCallback {
		void process(ShardTransitionData data);
	}

	/**
	 * An IOException is rethrown unchecked and surfaces inside the watcher that called this.
	 */
	private static ShardTransitionData getShardTransitionData(byte[] data) {
		try {
			return SerializeUtil.readWritableFromByteArray(
					new ShardTransitionData(), data);
		} catch (IOException e) {
			throw new RuntimeException(
					"deserialize ShardTransitionData failed", e);
		}
	}

	/**
	 * Creating the ephemeral transition znode acts as a per-shard lock. If the znode already
	 * exists, ShardInActionException is thrown at once. If creation returns false, the loop
	 * retries and gives up with SimilarException after the third failure. The watcher is
	 * registered before the server is told to act, so the server's result write comes after the
	 * watch is set.
	 */
	private void tellServerDoShardTransition(final String shardName, String server,
			Action serverAction, final TransitionCallback callback)
			throws SimilarException {
		final String paddingZNode = ShardTransitionData
				.getTransitionZNode(shardName);
		int count = 0;
		while (true) {
			// First, make sure we are in the clean state:)
			if (!ShardHelper.shardExist(zk, shardName))
				throw new ShardNotExistException(shardName);

			if (zk.znodeExist(paddingZNode, null)) {
				throw new ShardInActionException(shardName);
			}

			if (zk.createZNode(paddingZNode, null, CreateMode.EPHEMERAL)) {
				zk.watchZNode(paddingZNode, new Watcher() {
					public void process(WatchedEvent event) {
						String path = event.getPath();
						if (path == null || !path.equals(paddingZNode))
							return;

						switch (event.getType()) {
						case NodeDataChanged:
							ShardTransitionData data = getShardTransitionData(zk
									.znodeData(paddingZNode, null));
							// Deleting before running the callback releases the lock, which
							// AssignShardCallback needs: it starts a second transition on the same
							// shard to take it offline on the old server.
							zk.znodeDelete(paddingZNode);
							callback.process(data);
							break;
						// A deletion without a preceding result is logged as an aborted
						// transition; no callback runs.
						case NodeDeleted:
							LOG.info(new StringBuilder(
									"Transition is aborted for shard: ")
									.append(shardName).toString());
							break;
						default:
							LOG.warn(new StringBuilder("Unexpected event ")
									.append(event.getType())
									.append(" for zk node ")
									.append(paddingZNode).toString());
							break;
						}
					}
				});
				try {
					master.tellServerDoAction(server, serverAction);
				} catch (Exception e) {
					// Releases the lock so a later attempt can proceed. handleException always
					// throws, so the break below is reached only when the server call succeeded.
					zk.znodeDelete(paddingZNode);
					handleException(new StringBuilder(
							"tell server do action failed: ").append(
							serverAction).toString(), e);
				}
				break;
			} else if (++count == 3) {
				throw new SimilarException("try require transition lock exhaust...");
			}
		}
	}

	/**
	 * Returns null both for unknown shards and for shards that are unassigned.
	 */
	String getAssignedServer(String shardName) {
		String server = shard2Server.get(shardName);

		return (server == null || server.equals(NULL_SERVER)) ? null : server;
	}

	/**
	 * Returns null when no server is live, or when the only live server is originalServer.
	 * Otherwise it draws random indexes until the pick differs from originalServer. For example,
	 * with servers [a, b] and original a, the draws repeat until b comes up. If the original is
	 * not in the list, the first draw is accepted. The product lies in [0, MAX_VALUE), so the
	 * modulo index is in range.
	 */
	private String chooseServer(String originalServer) {
		String[] servers = master.serverTracker.getAllServersArray();
		if (servers.length == 0) {
			return null;
		}
		// if only one number is serving it exclude it from the list of eligible
		// servers
		if (servers.length == 1 && servers[0].equals(originalServer)) {
			return null;
		}
		String chosenServer = null;
		do {
			int rand = (int) (Integer.MAX_VALUE * Math.random())
					% servers.length;
			chosenServer = servers[rand];
		} while (chosenServer.equals(originalServer));

		return chosenServer;
	}

	/**
	 * Returns the stored value, which may be the unassigned marker.
	 */
	private String confirmShardExist(String shardName) throws SimilarException {
		String server = shard2Server.get(shardName);
		if (server == null) {
			throw new ShardNotExistException(shardName);
		}

		return server;
	}

	/**
	 * The metadata is set to OFFILE even when no server holds the shard. This keeps initAssign,
	 * which assigns only ONLINE shards, from picking it up, and lets removeShard accept it. The
	 * method returns false when the shard is already unassigned, and true when an offline
	 * transition was started; the map is updated later in UnassignShardCallback.
	 */
	boolean unassign(String shardName) throws SimilarException {
		String server = confirmShardExist(shardName);
		ShardMeta meta = ShardHelper.readShardMeta(zk, shardName);
		if (!meta.isStatus(Status.OFFILE)) {
			ShardHelper.updateShardMeta(zk, meta.setStatus(Status.OFFILE));
		}

		if (server.equals(NULL_SERVER)) {
			return false;
		}

		tellServerDoShardTransition(shardName, server, new Action(
				Action.Type.INDEX_SHARD_OFFLINE, shardName),
				new UnassignShardCallback());
		return true;
	}

	/**
	 * Always throws: a SimilarException passes through unchanged, and anything else is wrapped
	 * with the reason.
	 */
	private void handleException(String reason, Throwable e)
			throws SimilarException {
		LOG.warn(reason, e);
		if (e instanceof SimilarException) {
			throw (SimilarException) e;
		}
		throw new SimilarException(reason, e);
	}

	/**
	 * Requires OFFILE metadata rather than checking the map value. The ZooKeeper removal happens
	 * before the map entry is dropped, so if it throws, the shard stays tracked.
	 */
	public void removeShard(String shardName) throws SimilarException {
		confirmShardExist(shardName);
		ShardMeta meta = ShardHelper.readShardMeta(zk, shardName);
		if (!meta.isStatus(Status.OFFILE)) {
			throw new SimilarException("shard status is not offline");
		}
		ShardHelper.removeShard(zk, shardName);
		shard2Server.remove(shardName);

		LOG.info(new StringBuilder("remove shard ").append(shardName)
				.append(" successfully").toString());
	}

	/**
	 * New servers receive no shards here.
	 */
	@Override
	public void serverStartup(String server) {
	}

	/**
	 * Before initAssign, each reported shard is mapped to the reporting server, even one not
	 * loaded from ZooKeeper; this is how initAssign learns which assignments to reuse. Later
	 * reports are ignored here.
	 */
	@Override
	public void serverReport(String server, ServerLoad load) {
		if (!initAssign) {
			Set<String> shards = getShardsFromServerLoad(load);
			for (String shardName : shards) {
				shard2Server.put(shardName, server);
			}
			LOG.info(new StringBuilder(String.valueOf(server)).append(" hold ")
					.append(shards.size()).append(" shards").toString());
		}
	}

	/**
	 * Flattens the shard names of every shard load into one set, so duplicates collapse.
	 */
	static Set<String> getShardsFromServerLoad(ServerLoad serverLoad) {
		Set<String> shards = new HashSet<String>();
		for (ShardLoad shardLoad : serverLoad.getShardLoads()) {
			for (String shard : shardLoad.getShardNames()) {
				shards.add(shard);
			}
		}
		return shards;
	}

	/**
	 * Only shards that the map places on the departing server are reassigned. For each other shard
	 * the previous value is restored, or the temporary entry is removed if the shard was unknown.
	 * For example, if s reports x and y but y is mapped to t, y keeps t and only x moves. A null
	 * load reassigns nothing.
	 */
	@Override
	public void serverShutdown(String server, ServerLoad load) {
		Set<String> shards = (load == null) ? new HashSet<String>()
				: getShardsFromServerLoad(load);
		for (String shard : shards) {
			String assignedServer = shard2Server.put(shard, NULL_SERVER);
			if (!server.equals(assignedServer)) {
				if (assignedServer == null) {
					// Shard was not tracked before, drop the placeholder again
					shard2Server.remove(shard);
				} else {
					shard2Server.put(shard, assignedServer);
				}
				LOG.debug(new StringBuilder("Ignore shard ").append(shard)
						.toString());
				continue;
			}

			// The entry now holds the unassigned marker, so chooseServer may pick any live server.
			chooseAndAssignAsyn(shard);
		}
	}

	/**
	 * Daemon thread that applies warehouse updates one at a time: callbacks enqueue a warehouse
	 * name, and the thread recomputes that warehouse's server list from shard2Server and stores it
	 * in ZooKeeper.
	 */
	private class ShardServersTracker extends Thread {
		private final LinkedList<String> warehouseQueue = new LinkedList<String>();

		public ShardServersTracker() {
			setName("ShardServersTracker Thread");
			setDaemon(true);
		}

		public void trackWarehouse(String warehouse) {
			synchronized (warehouseQueue) {
				// Each warehouse is queued at most once, so several changes before processing lead
				// to a single update.
				if (!warehouseQueue.contains(warehouse)) {
					warehouseQueue.add(warehouse);
					warehouseQueue.notify();
				}
			}
		}

		public void run() {
			LOG.info(new StringBuilder(getName()).append(" started").toString());
			try {
				loop();
			} catch (InterruptedException e) {
				return;
			}
		}

		private void loop() throws InterruptedException {
			while (true) {
				String warehouse = null;
				synchronized (warehouseQueue) {
					if (warehouseQueue.isEmpty()) {
						// Waits only when the queue is empty; poll may still yield null after a
						// wakeup, which the check below skips.
						warehouseQueue.wait();
					}
					warehouse = warehouseQueue.poll();
				}

				if (warehouse == null) {
					continue;
				}

				update(warehouse);
			}
		}

		/**
		 * Builds the host:port set of servers holding shards of the warehouse and compares it with
		 * the set stored under /isimilar_v2/warehouse/<warehouse>/shard_servers, creating or
		 * rewriting the znode only when they differ. The znode is deleted only when the map has no
		 * shard of this warehouse at all. Unassigned entries still count as present and add no
		 * server.
		 */
		private void update(String warehouse) {
			String shardPrefix = ShardHelper.getShardPrefix(warehouse);
			// Keys are sorted and '~' follows letters and digits, so the range covers shard names
			// that begin with the prefix followed by such characters.
			Collection<String> servers = shard2Server.subMap(shardPrefix,
					shardPrefix + '~').values();
			String warehouseNode = ZooKeeperFacade.joinPath(ZooKeeperFacade
					.joinPath("/isimilar_v2/warehouse", warehouse),
					"/shard_servers");

			if (servers.isEmpty()) {
				// No shard servers for current warehouse, delete zk node.
				zk.znodeDelete(warehouseNode);
				LOG.info(new StringBuilder(
						"No shard server available,delete zk node ").append(
						warehouse).toString());
			} else {
				byte[] data = zk.znodeData(warehouseNode, null);
				Set<String> originalServers = parseServerFromBytes(data);
				Set<String> currServers = getShardServres(servers);

				if (!originalServers.equals(currServers)) {
					data = convertServersToBytes(currServers);
					if (!zk.znodeExist(warehouseNode, null)) {
						zk.createZNode(warehouseNode, data,
								CreateMode.PERSISTENT);
					} else {
						zk.setZNodeData(warehouseNode, data);
					}
					LOG.info(new StringBuilder(
							"Update shard server list for warehouse ")
							.append(warehouse).append(" current server size = ")
							.append(currServers.size()).toString());
				} else if (LOG.isDebugEnabled()) {
					LOG.debug(new StringBuilder(
							"Ignore update shard server list for warehouse ")
							.append(warehouse).append(". Servers: ")
							.append(currServers).toString());
				}
			}

		}

		/**
		 * Writes each server as one writeUTF record; an IOException drops only that record.
		 */
		private byte[] convertServersToBytes(Set<String> servers) {
			MemoryDataOutput out = new MemoryDataOutput();
			for (String server : servers) {
				try {
					out.writeUTF(server);
				} catch (IOException e) {
				}
			}
			return out.getByteArray();
		}

		/**
		 * Skips unassigned entries and turns each server name into host:shardServerPort through
		 * its ServerInfo.
		 */
		private Set<String> getShardServres(Collection<String> daemonServers) {
			Set<String> shardServers = new HashSet<String>();

			for (String daemonServer : daemonServers) {
				if (!daemonServer.equals(ShardTracker.NULL_SERVER)) {
					ServerInfo info = master.serverTracker
							.getServerInfo(daemonServer);

					shardServers.add(String.format("%s:%d",
							info.getHostName(), info.getShardServerPort()));
				}
			}
			return shardServers;
		}

		/**
		 * Reads writeUTF records until the buffer is used up. Null or empty data gives an empty
		 * set, and so does a decoding error; an empty set differs from any non-empty current set
		 * and so forces a rewrite.
		 */
		private Set<String> parseServerFromBytes(byte[] bytes) {
			Set<String> servers = new HashSet<String>();
			if (bytes == null || bytes.length <= 0) {
				return servers;
			}

			MemoryDataInput in = new MemoryDataInput();
			in.setBuffer(bytes, bytes.length);
			try {
				while (in.available() > 0) {
					servers.add(in.readUTF());
				}
			} catch (IOException e) {
				servers.clear();
			}
			return servers;
		}
	}

	/**
	 * Shard-to-server view of one warehouse, with "unassigned" shown in place of the internal
	 * marker.
	 */
	public MapWritable getWarehouseShards(String warehouse) {
		String shardPrefix = ShardHelper.getShardPrefix(warehouse);
		Map<String, String> assignment = shard2Server.subMap(shardPrefix,
				shardPrefix + '~');
		MapWritable result = new MapWritable();

		for (Entry<String, String> entry : assignment.entrySet()) {
			String server = entry.getValue();
			if (server.equals(NULL_SERVER)) {
				server = "unassigned";
			}
			result.put(new Text(entry.getKey()), new Text(server));
		}
		return result;
	}

	public int onlineShardCount() {
		return onlineShardCount.get();
	}
}
