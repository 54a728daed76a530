/*
 * Runs the cluster coordinator: doStart connects to ZooKeeper, blocks until it owns the ephemeral
 * master znode, then builds the thread pool and trackers and starts the RPC server. It then sleeps
 * through the configured safe-mode period, runs the initial shard assignment and only afterwards
 * clears safeMode, so every shard-changing RPC throws SafeModeException until startup is done.
 * Daemon servers register and report load through RPC methods that delegate to the server tracker,
 * and actions reach a daemon through the proxy that tracker caches. shutdownCluster asks each
 * in-service daemon to stop before the master stops itself.
 */
package com.midadex.isimilar.distributed.master;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.distributed.DConstants;
import com.midadex.isimilar.distributed.Server;
import com.midadex.isimilar.distributed.ServerAddress;
import com.midadex.isimilar.distributed.protocol.Action;
import com.midadex.isimilar.distributed.protocol.ClusterProtocol;
import com.midadex.isimilar.distributed.protocol.DaemonProtocol;
import com.midadex.isimilar.distributed.protocol.MasterDaemonProtocol;
import com.midadex.isimilar.distributed.protocol.MasterIndexProtocol;
import com.midadex.isimilar.distributed.protocol.ServerInfo;
import com.midadex.isimilar.distributed.protocol.ServerLoad;
import com.midadex.isimilar.distributed.util.ZooKeeperFacade;
import com.midadex.isimilar.io.SerializeUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FsUrlStreamHandlerFactory;
import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.net.DNS;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

public class Master extends Server
implements MasterDaemonProtocol, MasterIndexProtocol, ClusterProtocol {

	private static final Logger LOG = Logger.getLogger(Master.class);

	DaemonServerTracker serverTracker;
	ShardTracker shardTracker;
	SystemKeeper systemKeeper;
	private final Config conf;
	private org.apache.hadoop.ipc.Server rpcServer;
	ZooKeeperFacade zk;
	/**
	 * Created in initialization and shared with DaemonServerTracker, which submits listener
	 * callbacks to it; it and the trackers are null until doStart reaches initialization.
	 */
	ExecutorService threadPool;
	/**
	 * Starts true, becomes false only at the end of doStart, and is set back to true by
	 * shutdownCluster.
	 */
	private boolean safeMode = true;
	private final ServerAddress masterAddress;
	
	static {
	    // A JVM accepts this factory only once, and a second call throws an Error; it is caught
	    // and logged so loading this class still succeeds.
	    try {
	        URL.setURLStreamHandlerFactory(new FsUrlStreamHandlerFactory());
	    } catch (Throwable e) {
	        LOG.warn(e.getMessage());
	    }
	}
	
	public Master(Config conf) throws IOException {
	    this.conf = conf;
	    int port = this.conf.getInt("isimilar.distributed.master.port",
	            DConstants.MASTER_PORT);
	    // The RPC server is built here with 10 handler threads but only started in initialization,
	    // so a master still waiting for election serves no calls.
	    this.masterAddress = new ServerAddress(DNS.getDefaultHost("default"), port);
	    this.rpcServer = RPC.getServer(this, masterAddress.getAddress().getHostName(),
	            port, 10, false, new Configuration());
	    LOG.info("master bind to " + masterAddress);
	}
	
	@Override
	public long getProtocolVersion(String protocol, long clientVersion)
	        throws IOException {
		// All three served protocols are at version 1; any other protocol name yields -1.
		if (protocol.equals(MasterDaemonProtocol.class.getName()))
			return 1L;
		else if (protocol.equals(MasterIndexProtocol.class.getName()))
			return 1L;
		else if (protocol.equals(ClusterProtocol.class.getName()))
			return 1L;
		else
			return -1;
	}
	
	private void ensureMode() throws SimilarException.SafeModeException {
	    if (safeMode) {
	        throw new SimilarException.SafeModeException("Master");
	    }
	}
	
	public boolean isSafeMode() {
        return safeMode;
	}
	
	@Override
	public void assign(String shardName) throws SimilarException {
		ensureMode();
		shardTracker.assign(shardName);
	}
	
	@Override
	public boolean unassign(String shardName) throws SimilarException {
        ensureMode();
        return shardTracker.unassign(shardName);
    }
	
	@Override
	public void addShard(String shardName, String shardUri)
			throws SimilarException {
	    ensureMode();
		shardTracker.addShard(shardName, shardUri, false);
	}
	
	@Override
	public void addAndAssignShard(String shardName, String shardUri)
			throws SimilarException {
	    ensureMode();
		shardTracker.addShard(shardName, shardUri, true);
	}
	
	@Override
	public void removeShard(String shardName) throws SimilarException {
        ensureMode();
	    shardTracker.removeShard(shardName);
	}
	
	@Override
    public void reassign(String shardName, String expectedServer)
            throws SimilarException {
        ensureMode();
        // serverExist only consults in-service servers, so a server still waiting for its znode
        // fails here the same as an unknown one.
        if (! serverTracker.serverExist(expectedServer)) {
            throw new SimilarException.ServerCannotReachedException(expectedServer);
        }
        
        shardTracker.reassign(shardName, expectedServer);
    }

    @Override
    public MapWritable getWarehouseShards(String warehouse) {
        // Returns null instead of throwing when in safe mode or when the warehouse is unknown.
        if (safeMode || ! systemKeeper.warehouseExist(warehouse)) {
            return null;
        } else {
            return shardTracker.getWarehouseShards(warehouse);
        }
    }

    @Override
	public String daemonServerStartup(int port, long time) throws SimilarException {
		// The host comes from the calling connection's remote address, not from the request; the
		// tracker throws SimilarException if host plus port is already waiting or in service.
		String hostName = org.apache.hadoop.ipc.Server.getRemoteIp().getHostName();
		serverTracker.serverStartup(ServerInfo.toServerName(hostName, port));
		return hostName;
	}

	@Override
	public boolean daemonServerReport(String serverName, ServerLoad serverLoad) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Received report from server "+serverName);
		}
		// False when the server is still waiting or not known at all.
		return serverTracker.updateServerLoad(serverName, serverLoad);
	}

	@Override
	protected void doStart() throws Exception {
		zk = new ZooKeeperFacade(conf);
		// Order matters: the ZooKeeper client must exist before election, and trackers read
		// ZooKeeper state only once this master is active.
		blockUntilBecomingActiveMaster();
		initialization();
		// now the master become active immediately, but it will not service until init
		// assigned completed some servers are ready
		LOG.info("Becoming an active master, enter safe mode");
		
		// A plain sleep of the configured milliseconds (default 60 * 1000 = 60 s) that gives
		// daemons time to register and come into service before initAssign distributes shards.
		waitSafeMode();
		LOG.info("do init assign");
		shardTracker.initAssign();
		safeMode = false;
		
		zk.addExpiredHandler(new ZooKeeperFacade.ZkExpiredHandler() {
			public void handle() {
				Master.this.shutdown();
			}
		});
		LOG.info("leave safa mode, master startup...");
	}
	
	private void waitSafeMode() throws InterruptedException {
	    long timeToWait = conf.getLong("isimilar.distributed.master.safemode.ms", 60 * 1000L);
	    Thread.sleep(timeToWait);
	}
	
	private void blockUntilBecomingActiveMaster() throws InterruptedException {
		final Object lock = new Object();
		Watcher masterWatcher = new Watcher() {
			public void process(WatchedEvent event) {
				if (event.getPath() == null
						|| !event.getPath().equals("/isimilar_v2/master")) {
					return;
				}
				if (event.getType() == Watcher.Event.EventType.NodeDeleted) {
					synchronized (lock) {
						lock.notifyAll();
					}
				}
			}
		};
		
		// The znode payload is this master's serialized address.
		byte[] data = SerializeUtil.writeWritableToByteArray(masterAddress).copyData();
		synchronized (lock) {
			// If the znode exists, a watch is set and the thread waits for NodeDeleted. If it is
			// absent but creation fails because another master won the race, the loop re-checks
			// and retries without waiting if the node is already gone. Holding lock while checking
			// means the watcher's notifyAll cannot run until wait releases it, so no deletion is
			// missed.
			while (zk.znodeExist("/isimilar_v2/master", masterWatcher)
					|| !zk.createZNode("/isimilar_v2/master", data, CreateMode.EPHEMERAL)) {
				
				LOG.info("Another master is active, waitting...");
				if (zk.znodeExist("/isimilar_v2/master", masterWatcher)) {
					lock.wait();
				}
			}
		}
		LOG.info("Becoming an active master...");
	}
	
	private void initialization() throws Exception {
		// Core and max are both 30, so the keep-alive has no effect, and the unbounded queue never
		// rejects a submitted task.
		threadPool = new ThreadPoolExecutor(30, 30, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		// The tracker constructor reads existing server znodes through zk, so it needs zk assigned
		// and the pool created first.
		serverTracker = new DaemonServerTracker(this);
		shardTracker = new ShardTracker(this);
		systemKeeper = new SystemKeeper(zk);
		rpcServer.start();
	}

	@Override
	protected void doStop() {
		// The RPC server stops first, so no new calls arrive while the pool and ZooKeeper session
		// close.
		rpcServer.stop();
		threadPool.shutdown();
		zk.close();
	}
	
	// ---------------------------------------------------------------------------------------
	// function for internal use

	void tellServerDoAction(String server, Action action) throws Exception {
		// The tracker creates and caches a proxy on first use; null means the server is not in
		// service or proxy creation failed.
		DaemonProtocol connection = serverTracker.getServerConnection(server);
		if (connection == null) {
			throw new SimilarException.ServerCannotReachedException(
			        "daemon server-" + server);
		}
		
		if (LOG.isInfoEnabled()) {
            LOG.info("tell server '"+server+"' to do action "+action.getActionType());
        }
		connection.doAction(action);
	}
	
	public Config getConfig() {
		return conf;
	}
	
	// ---------------------------------------------------------------------------------------
	// function for ClusterProtocol
    @Override
    public String[] listServers() {
        return serverTracker.getAllServersArray();
    }

    @Override
    public ServerLoad getServerLoad(String serverName) {
        return serverTracker.getServerLoad(serverName);
    }

    @Override
    public boolean shutdownServer(String serverName, String why) {
        // Returns false both for servers not in service and when no proxy could be created.
        DaemonProtocol server = serverTracker.getServerConnection(serverName);
        if (server != null) {
            server.shutdown(why == null ? "user shutdown" : why);
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public void shutdownCluster() {
        // Set first so shard operations are rejected while the cluster goes down.
        safeMode = true;
        // shutdown each server and the master
        Set<String> servers = serverTracker.getAllServers();
        Collection<Callable<Void>> tasks = new ArrayList<Callable<Void>>(servers.size());
        for (final String server : servers) {
            tasks.add(new Callable<Void>() {
                public Void call() throws Exception {
                    shutdownServer(server, "cluster shutdown");
                    return null;
                }
            });
        }
        
        try {
            // Blocks until every shutdown request has returned; an interruption is swallowed and
            // shutdown continues.
            threadPool.invokeAll(tasks);
        } catch (InterruptedException e) {
        }
        
        // Reached after all tasks finish or the wait is interrupted.
        this.shutdownLater();
    }
}
