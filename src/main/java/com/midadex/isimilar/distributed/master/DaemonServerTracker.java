package com.midadex.isimilar.distributed.master;

import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.distributed.protocol.DaemonProtocol;
import com.midadex.isimilar.distributed.protocol.ServerInfo;
import com.midadex.isimilar.distributed.protocol.ServerLoad;
import com.midadex.isimilar.distributed.util.ZooKeeperFacade;
import com.midadex.isimilar.io.SerializeUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.ipc.RPC;
import org.apache.log4j.Logger;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

class DaemonServerTracker {

	private static final Logger LOG = Logger.getLogger(Master.class);
	
	private static final String[] EMPTY_ARRAY = new String[0];
	
	static class ServerEntry {
		private final ServerInfo info;
		private ServerLoad load = null;
		private DaemonProtocol connection = null;
		
		public ServerEntry(ServerInfo info) {
			this.info = info;
		}
	}
	
	private ZooKeeperFacade zk;
	private final Master master;
	
	private final Set<ServerListener> listeners	= new CopyOnWriteArraySet<ServerListener>();
	// registered but not ready to be service by master
	private final Set<String> waittingServers = Collections.synchronizedSet(new HashSet<String>());
	// servers who can service now (their status is known by master)
	private final Map<String, ServerEntry> daemonServers = new ConcurrentHashMap<String, ServerEntry>();
	
	private final Watcher watcher = new Watcher() {
        public void process(WatchedEvent event) {
            String path = event.getPath();
            if (path == null || ! path.startsWith("/isimilar_v2/servers")) {
                return;
            }
            
            if (LOG.isDebugEnabled()) {
                LOG.debug("Receive zk event "+event.getType()+" for path "+path);
            }
            
            switch (event.getType()) {
            case NodeCreated:
                serverInService(getServerName(path));
                break;
                
            case NodeDeleted:
                removeServer(getServerName(path));
                break;
                
            default:
                // ohter event ignore
                break;
            }
        }
    };
	
	/**
	 * Server's znode is created, it is ready to service now
	 * @param serverName
	 */
	private void serverInService(String serverName) {
		if (!waittingServers.remove(serverName)) {
			LOG.warn(serverName+" is not in waitting list when znode is created, ignore...");
			return;
		}
		
		ServerInfo info = readServerInfo(serverName);
		if (info == null) {
			return;
		}
		
		ServerEntry entry = new ServerEntry(info);
		daemonServers.put(serverName, entry);
		LOG.info("Server came into service: "+serverName);
		
		master.threadPool.submit(new Callable<Void>(){
			public Void call() throws Exception {
				for (ServerListener listener : listeners) {
                    listener.serverStartup(serverName);
                }
				return null;
			}});
	}
	
	/**
	 * The server's znode node is removed
	 * @param serverName
	 */
	private void removeServer(final String serverName) {
		final ServerEntry entry = daemonServers.remove(serverName);
		if (entry == null) {
			LOG.warn("remove a server who is not exist: "+serverName);
			return;
			
		} else if (waittingServers.remove(serverName)) {
			LOG.info("remove a waitting server: "+serverName);
			return;
			
		} else if (entry.info == null) {
		    LOG.warn("A bad server removed: "+serverName);
		    return;
		}
         
		if (entry.connection != null) {
			RPC.stopProxy(entry.connection);
		}
        
        LOG.info("remove server "+serverName);
        master.threadPool.submit(new Callable<Void>(){
        	public Void call() throws Exception {
        		for (ServerListener listener : listeners) {
                    listener.serverShutdown(serverName, entry.load);
                }
                return null;
        	}});
	}
	
	private static String getServerName(String path) {
        return path.substring(path.lastIndexOf('/')+1);
    }
	
	/**
	 * Just load all the servers who reached and are ready to service now.
	 * @param master
	 */
	DaemonServerTracker(Master master) {
	    zk = master.zk;
	    this.master = master;
	    
		List<String> servers = zk.znodeChildren("/isimilar_v2/servers", null);
		for (String server : servers) {
		    ServerInfo info = readServerInfo(server);
		    if (info != null) {
		        daemonServers.put(server, new ServerEntry(info));
		    }
		}
	}

    private ServerInfo readServerInfo(String serverName) {
        byte[] data = zk.znodeData(ZooKeeperFacade.joinPath("/isimilar_v2/servers", serverName), watcher);
		
		ServerInfo info = null;
		try {
			info = data == null ? null :
			    SerializeUtil.readWritableFromByteArray(new ServerInfo(), data);
		} catch (IOException e) {
		}
		if (info == null) {
            zk.znodeDelete(ZooKeeperFacade.joinPath("/isimilar_v2/servers", serverName));
            LOG.warn("read server info failed, bad server "+serverName);
		    return null;
		}
		return info;
    }

	public ServerEntry getServerEntry(String name) {
	    return daemonServers.get(name);
	}
	
	public boolean serverExist(String name) {
	    return daemonServers.containsKey(name);
	}
	
	public ServerInfo getServerInfo(String name) {
	    ServerEntry entry = daemonServers.get(name);
	    return entry == null ? null : entry.info;
	}
	
	public ServerLoad getServerLoad(String name) {
	    ServerEntry entry = daemonServers.get(name);
        return entry == null ? null : entry.load;
	}
	
	public Set<String> getAllServers() {
        return daemonServers.keySet();
    }
	
	public String[] getAllServersArray() {
        return daemonServers.keySet().toArray(EMPTY_ARRAY);
    }
	
	/**
	 * Add the server to wait as come in service. Other component will be notified
	 * when server can be service if previous status is waitting
	 * @param serverName
	 * @throws SimilarException if the server is already registered
	 */
	public synchronized void serverStartup(String serverName) throws SimilarException {
		if (waittingServers.contains(serverName) || daemonServers.containsKey(serverName)) {
		    String msg = serverName + " is exist, duplicate register";
		    LOG.warn(msg);
			throw new SimilarException(msg);
		}
		
		LOG.info("Server register: "+serverName);
		waittingServers.add(serverName);
		
		// In case the server's znode node is not deleted with crash previous, we need
        // to delete it firstly.
        String zkPath = ZooKeeperFacade.joinPath("/isimilar_v2/servers", serverName);
        zk.znodeDelete(zkPath);
        // listen on server's znode node for the service status of server
        zk.watchZNode(zkPath, watcher);
	}
	
	/**
	 * Server reported its server load. It will be ignore if server is waitting for service
	 * or is not exist.
	 * @param serverName
	 * @param serverLoad
	 * @return true for update success, else false.
	 */
	public boolean updateServerLoad(final String serverName, final ServerLoad serverLoad) {
	    ServerEntry entry = daemonServers.get(serverName);
	    if (entry != null) {
	        entry.load = serverLoad;
	        if (LOG.isDebugEnabled()) {
	            LOG.debug("Update server info for server "+serverName);
    		}
	        
            master.threadPool.submit(new Callable<Void>(){
                public Void call() throws Exception {
                    for (ServerListener listener : listeners) {
                        listener.serverReport(serverName, serverLoad);
                    }
                    return null;
                }});
	        
	        return true;
	        
	    } else if (waittingServers.contains(serverName)) {
		    LOG.warn("Ignore server '"+serverName+"' report for its status is waitting");
	    } else {
	        LOG.warn("Ignore server '"+serverName+"' report for it is not exist in server list");
	    }
	    
	    return false;
	}
	
	/**
     * Get DaemonProtocol instance for server. When firstly called it will create connection
     * to server and cache it. Subsequent calls return the cached instance directly.If server
     * is not exist return null.
     * @param serverName
     * @return Get DaemonProtocol instance or null if server is not exist.
     */
	public DaemonProtocol getServerConnection(String serverName) {
		ServerEntry entry = daemonServers.get(serverName);
		if (entry != null) {
			if (entry.connection == null) {
				createConnection(serverName, entry);
			}
			return entry.connection;

		} else {
			LOG.warn("Get DaemonProtocol return null for server is not exist:"+serverName);
			return null;
		}
	}
	
	private void createConnection(String serverName, ServerEntry entry) {
		synchronized (entry) {
			if (entry.connection == null) {
				try {
					ServerInfo info = entry.info;
					Configuration conf = new Configuration();
					conf.set("ipc.client.connect.max.retries", String.valueOf(3));
					entry.connection = (DaemonProtocol) RPC.getProxy(
							DaemonProtocol.class, 1L,
							new InetSocketAddress(info.getHostName(), info.getPort()),
							conf);
				} catch (IOException e) {
					LOG.warn("Get DaemonProtocol failed", e);
				}
			}
		}
	}
	
	public void addListener(ServerListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(ServerListener listener) {
		listeners.remove(listener);
	}

	int totalServerCount() {
		return waittingServerCount() + inserviceServerCount();
	}

	int waittingServerCount() {
		return waittingServers.size();
	}

	int inserviceServerCount() {
		return daemonServers.size();
	}
}
