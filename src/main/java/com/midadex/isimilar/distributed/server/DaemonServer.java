/*
 * Runs a search node that registers with a master found through ZooKeeper, serves master commands
 * over Hadoop RPC, and periodically reports its shard load. doStart builds the ZooKeeper client,
 * then init waits for the master, registers to obtain this node's name, creates the worker pool
 * and ShardManager, publishes an ephemeral server znode and starts the report timer; only then
 * does the RPC listener start. doAction routes each incoming Action through handlerMap to
 * ShardManager, which runs the work on threadPool and calls report after each install or
 * uninstall. A ZooKeeper session expiry shuts the whole server down.
 */
package com.midadex.isimilar.distributed.server;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.admin.Configurations;
import com.midadex.isimilar.admin.SimilarKeeper;
import com.midadex.isimilar.distributed.DConstants;
import com.midadex.isimilar.distributed.Server;
import com.midadex.isimilar.distributed.protocol.Action;
import com.midadex.isimilar.distributed.protocol.Action.Type;
import com.midadex.isimilar.distributed.protocol.DaemonProtocol;
import com.midadex.isimilar.distributed.protocol.MasterDaemonProtocol;
import com.midadex.isimilar.distributed.protocol.ServerInfo;
import com.midadex.isimilar.distributed.protocol.ServerLoad;
import com.midadex.isimilar.distributed.util.ZooKeeperFacade;
import com.midadex.isimilar.io.SerializeUtil;
import com.midadex.isimilar.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.ipc.RPC;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;

/**
 * The DaemonServer maitains following:
 * <ul>
 * <li>Provide RPC to <code>MasterDaemonProtocol</code> so that performing
 * action such as online and offline IndexShard</li>
 * <li>Startup {@link ShardServer} ready for serving index shard query.</li>
 * <li>sending it's heartbeat to Master, reporting it's status</li>
 * 
 * The DaemonServer will register itself after it's startup:
 * <pre>
 * 	OPERATOR				ZOOKEEPER
 * 1. rpc to Master ---->  2. read Master's
 * 3. send register <----  address from znode 
 * 4. receive result <---
 * </pre>
 * 
 */
public class DaemonServer extends Server implements DaemonProtocol {
	private static final Logger LOG = Logger.getLogger(DaemonServer.class);
	final Config conf;
	/**
	 * Maps each action type to its handler; filled by initHandlerMap, so it stays empty until init
	 * has created shardManager.
	 */
	private final Map<Type, ActionHandler> handlerMap = new HashMap<Action.Type, ActionHandler>();
	private final org.apache.hadoop.ipc.Server rpcServer;
	private ShardManager shardManager;
	private MasterTracker masterTracker;
	ZooKeeperFacade zk;
	final File serverDir;
	/**
	 * Set only by register as host plus RPC port, in the host:port form that initZKNode splits;
	 * null before registration.
	 */
	private String name;
	/**
	 * Shared with ShardManager, which submits shard install and uninstall jobs here.
	 */
	ExecutorService threadPool;
	// count of thread for execute action
	private final int maxThreadCount = 20;
	// report status period
	private final int reportInterval = 30000;
	// last report time
	private long lastReoprt = 0L;
	private Timer timerTask;

	/**
	 * Binds the RPC server on every interface with 10 handler threads, and creates a working
	 * directory named after the port, wiping any copy left by an earlier run on the same port.
	 */
	public DaemonServer(Config conf) throws IOException {
		this.conf = conf;
		int port = this.conf.getInt("isimilar.distributed.server.port", DConstants.DAEMON_SERVER_PORT);
		this.rpcServer = RPC.getServer(this, "0.0.0.0", port, 10, false, new org.apache.hadoop.conf.Configuration());
		serverDir = new File(FileUtil.getSystemTmpDir(), "server_" + port);
		if (serverDir.exists())
			FileUtil.deleteDir(serverDir);
		serverDir.mkdirs();
		serverDir.deleteOnExit();
	}

	/**
	 * The order matters: register needs masterTracker, initZKNode needs both name and
	 * shardManager, and initHandlerMap must follow shardManager or the map would hold nulls.
	 */
	private void init() throws Exception {
		masterTracker = new MasterTracker(zk);
		register();
		// Core and maximum are both 20 and the queue is unbounded, so extra jobs wait in the queue
		// instead of being rejected.
		threadPool = new ThreadPoolExecutor(maxThreadCount, maxThreadCount, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		initSimilarKeeper();
		shardManager = new ShardManager(this);
		initHandlerMap();
		initZKNode();
		timerTask = new Timer("Daemon timer", true);
		startReportTask();
	}

	private void initSimilarKeeper() {
		if (!SimilarKeeper.isInited()) {
			Configurations.setRootUri(conf);
			SimilarKeeper.init(conf);
		}
	}

	public String getName() {
		return name;
	}

	private void startReportTask() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// The timer fires every 10 seconds but a report goes out only once more than 30
				// seconds have passed: after a report at 0 s, the ticks at 10, 20 and 30 s are
				// skipped (30 is not above 30) and the one at 40 s reports.
				if (!DaemonServer.this.isRunning()
						|| System.currentTimeMillis() - lastReoprt <= reportInterval) {
					LOG.debug("Ignore report for server is running");
					return;
				}
				report();
			}
		};
		timerTask.schedule(task, 0, 10 * 1000);
		LOG.info("Start report task ok");
	}

	/**
	 * Returns false when no master proxy exists, the master rejects the report, or the call
	 * throws; lastReoprt is updated in the last two cases, so a failed attempt also delays the
	 * next timed report.
	 */
	public boolean report() {
		MasterDaemonProtocol master = masterTracker.getMaster();
		if (master == null) {
			LOG.warn("master is null, skip report...");
			return false;
		}
		boolean result = false;
		try {
			result = master.daemonServerReport(name, constructServerLoad());
			if (result && LOG.isDebugEnabled()) {
				LOG.debug("report server status successfully");
			} else if (!result) {
				LOG.warn("master ignore my reoprt, 5555555");
			}
		} catch (Exception e) {
			LOG.warn("server report error, maybe lost mater");
		}
		lastReoprt = System.currentTimeMillis();
		return result;
	}

	private ServerLoad constructServerLoad() {
		ServerLoad load = new ServerLoad(shardManager.getShardLoad());
		return load;
	}

	private void initZKNode() {
		String node = ZooKeeperFacade.joinPath("/isimilar_v2/servers", name);
		// The name comes from register as host:port, so tmp[0] is the host and tmp[1] the daemon
		// RPC port; the shard server port is stored alongside them.
		String[] tmp = name.split(":");
		ServerInfo info = new ServerInfo(tmp[0], Integer.parseInt(tmp[1]), shardManager
				.getShardServerPort());
		// An ephemeral node disappears when the ZooKeeper session ends, so the node stays listed
		// only while this daemon is connected.
		boolean ok = zk.createZNode(node, SerializeUtil.writeWritableToByteArray(info)
				.copyData(), CreateMode.EPHEMERAL);
		if (!ok) {
			throw new IllegalStateException("create server node failed");
		}
		LOG.debug("Create znode successfully: " + node);
	}

	private void register() throws Exception {
		// - send a message to Master
		// - relay Master's reponse
		MasterDaemonProtocol master = null;
		// Up to 10 attempts with a 10-second pause after each miss, about 100 seconds in all; a
		// successful break leaves tryCount at 1 or more, so only exhausting every attempt reaches
		// the check below.
		int tryCount = 10;
		LOG.info("tell master I'm up, hahaha...");
		do {
			if (!isRunning()) {
				throw new InterruptedException("register is interrupted, server is stopped");
			}
			if ((master = masterTracker.getMaster()) != null) {
				String hostName = master.daemonServerStartup(rpcServer.getListenerAddress()
						.getPort(), System.currentTimeMillis());
				name = ServerInfo.toServerName(hostName, rpcServer.getListenerAddress()
						.getPort());
				break;
			} else {
				Thread.sleep(10 * 1000);
			}
		} while (--tryCount > 0);
		if (tryCount == 0) {
			throw new SimilarException("No Master is available");
		}
		LOG.info("register successfully, got server name " + name);
	}

	private void initHandlerMap() {
		handlerMap.put(Type.INDEX_SHARD_ONLINE, shardManager);
		handlerMap.put(Type.INDEX_SHARD_OFFLINE, shardManager);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.hadoop.ipc.VersionedProtocol#getProtocolVersion(java.lang.String,
	 * long)
	 */
	@Override
	public long getProtocolVersion(String protocol, long clientVersion) throws IOException {
		// Only DaemonProtocol is versioned, at 1; any other protocol name gets -1.
		if (protocol.equals(DaemonProtocol.class.getName())) {
			return 1L;
		}
		return -1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.midadex.isimilar.distributed.protocol.DaemonProtocol#shutdown(java.lang.String)
	 */
	@Override
	public void shutdown(String why) {
		LOG.info("To shutdown daemon server for " + why);
		shutdownLater();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.midadex.isimilar.distributed.protocol.DaemonProtocol#doAction(com.midadex.isimilar.distributed
	 * .protocol.Action)
	 */
	@Override
	public void doAction(Action action) throws Exception {
		// - action interpreter
		// - route to actual action handler
		LOG.info("Get action from server " + action);
		// Unmapped types are logged and dropped instead of failing the call.
		ActionHandler handler = handlerMap.get(action.getActionType());
		if (handler == null) {
			LOG.warn("No handler was found for action " + action.getActionType().name()
					+ ", ignoring...");
		} else {
			// ShardManager checks the transition znode here but runs the shard work on threadPool,
			// so this call returns before the shard is installed or removed.
			handler.handle(action);
		}
	}

	@Override
	protected void doStart() throws Exception {
		// Must come before init, since MasterTracker and ShardManager read zk when they are
		// constructed.
		zk = new ZooKeeperFacade(conf);
		init();
		// Started only after init, so the node is fully set up before it serves any incoming call.
		rpcServer.start();
		// set expired handler
		// - stop server service
		zk.addExpiredHandler(new ZooKeeperFacade.ZkExpiredHandler() {
			@Override
			public void handle() {
				DaemonServer.this.shutdown();
			}
		});
		LOG.info("Daemon server startup successfully");
	}

	@Override
	protected void doStop() {
		rpcServer.stop();
		threadPool.shutdown();
		zk.close();
		LOG.info("Daemon server stop successfully");
	}

}
