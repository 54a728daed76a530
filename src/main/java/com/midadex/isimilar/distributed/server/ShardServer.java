/*
 * Serves a daemon's shards over its own RPC port. addShard opens a searcher for a shard and files
 * it in two maps: one keyed by shard name, and one keyed by warehouse that holds a
 * MultiIndexSearcher over that warehouse's shards. removeShard undoes both. findSimilars routes a
 * query to its warehouse's MultiIndexSearcher. The methods that change the maps are synchronized,
 * so the two maps change together. findSimilars and containsShard read the concurrent maps without
 * taking the lock.
 */
package com.midadex.isimilar.distributed.server;

import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.distributed.DConstants;
import com.midadex.isimilar.distributed.WarehouseQuery;
import com.midadex.isimilar.distributed.protocol.RemoteSearcher;
import com.midadex.isimilar.distributed.protocol.ShardHelper;
import com.midadex.isimilar.distributed.protocol.ShardLoad;
import com.midadex.isimilar.index.Indexes;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.search.IndexSearcher;
import com.midadex.isimilar.search.MultiIndexSearcher;
import com.midadex.isimilar.search.Query;
import com.midadex.isimilar.search.TopSimilars;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.ipc.RPC;
import org.apache.log4j.Logger;

/**
 * The ShardServer serves the index shards of a DaemonServer: a
 * {@link RemoteSearcher} on its own RPC port that answers a
 * {@link WarehouseQuery} over the IndexSearchers of the warehouse's shards.
 */
public class ShardServer implements RemoteSearcher {
	private static final Logger LOG = Logger.getLogger(ShardServer.class);
	// shard name -> its searcher
	private final Map<String, IndexSearcher> shards = new ConcurrentHashMap<String, IndexSearcher>();
	// warehouse -> the searcher over its shards
	private final Map<String, MultiIndexSearcher> warehouses = new ConcurrentHashMap<String, MultiIndexSearcher>();
	private org.apache.hadoop.ipc.Server rpcServer;

	private ShardServer() {
	}

	public static ShardServer start(int port) throws IOException {
		ShardServer server = new ShardServer();
		server.rpcServer = RPC.getServer(server, "0.0.0.0", port, DConstants.DEFAULT_SHARD_HANDLER_NUM, false,
				new Configuration());
		server.rpcServer.start();
		LOG.info("shard server bind to " + server.getBindAddress());
		return server;
	}

	public InetSocketAddress getBindAddress() {
		return rpcServer.getListenerAddress();
	}

	public boolean containsShard(String shardName) {
		return shards.containsKey(shardName);
	}

	public synchronized void addShard(String shardName, Directory dir) throws SimilarException, IOException {
		String warehouse = ShardHelper.getWarehouseName(shardName);
		// The searcher is opened before either map is touched, so if opening fails nothing is
		// registered.
		IndexSearcher searcher = Indexes.openSearcher(warehouse, dir);
		MultiIndexSearcher warehouseSearcher = warehouses.get(warehouse);
		if (warehouseSearcher == null) {
			warehouseSearcher = new MultiIndexSearcher();
			warehouses.put(warehouse, warehouseSearcher);
		}
		warehouseSearcher.addSearcher(searcher);
		// The shard is entered last, so containsShard reports it only once its searcher is already
		// in the warehouse searcher.
		shards.put(shardName, searcher);
	}

	/**
	 * @return false if the shard is not served here
	 */
	public synchronized boolean removeShard(String shardName) {
		IndexSearcher searcher = shards.remove(shardName);
		if (searcher == null) {
			return false;
		}
		// The warehouse comes from the searcher, which addShard opened with the name parsed from
		// the shard name, so this finds the entry addShard filled.
		MultiIndexSearcher warehouseSearcher = warehouses.get(searcher.getWarehouse());
		warehouseSearcher.removeSearcher(searcher);
		// An empty warehouse entry is dropped, so findSimilars returns the empty result for it and
		// buildShardLoad leaves it out.
		if (warehouseSearcher.searcherCount() == 0) {
			warehouses.remove(searcher.getWarehouse());
		}
		try {
			// A failed close is only logged. The shard is already gone from both maps, so the call
			// still returns true.
			searcher.close();
		} catch (IOException e) {
			LOG.warn("close the searcher of shard " + shardName + " failed", e);
		}
		return true;
	}

	/**
	 * @return a ShardLoad for each warehouse served here
	 */
	public synchronized ShardLoad[] buildShardLoad() {
		List<ShardLoad> loads = new ArrayList<ShardLoad>();
		// Each warehouse scans every shard name. For shards shard.a.1, shard.a.2 and shard.b.1,
		// this gives a with [shard.a.1, shard.a.2] and b with [shard.b.1], in the maps' iteration
		// order.
		for (String warehouse : warehouses.keySet()) {
			List<String> names = new ArrayList<String>();
			for (String shardName : shards.keySet()) {
				if (ShardHelper.getWarehouseName(shardName).equals(warehouse)) {
					names.add(shardName);
				}
			}
			loads.add(new ShardLoad(warehouse, names.toArray(new String[names.size()])));
		}
		return loads.toArray(new ShardLoad[loads.size()]);
	}

	@Override
	public TopSimilars findSimilars(Query query, int count) throws SimilarException, IOException {
		// The query must be a WarehouseQuery, or the cast throws. A warehouse with no shards here
		// gives TopSimilars.EMPTY_TOP_IMAGES.
		MultiIndexSearcher searcher = warehouses.get(((WarehouseQuery) query).getWarehouse());
		return searcher == null ? TopSimilars.EMPTY_TOP_IMAGES : searcher.findSimilars(query, count);
	}

	@Override
	public long getProtocolVersion(String protocol, long clientVersion) throws IOException {
		// Version 1 is returned only for the RemoteSearcher protocol name; any other name gets -1.
		if (protocol.equals(RemoteSearcher.class.getName())) {
			return 1L;
		}
		return -1;
	}

	/**
	 * stop serving: close the searchers of the shards and the RPC server
	 */
	@Override
	public synchronized void close() {
		// removeShard runs under the same monitor, which this thread already holds. Iterating a
		// ConcurrentHashMap key set while removing from it is allowed. The RPC server stops only
		// after every searcher is closed.
		for (String shardName : shards.keySet()) {
			removeShard(shardName);
		}
		rpcServer.stop();
	}
}
