/*
 * Starts ZooKeeper, HDFS and HBase inside the test JVM, each start method binding to port 0 so the
 * OS picks a free port, and returning the port or configuration that clients need. startHBase
 * takes the ZooKeeper port, so startZooKeeper must run before it; startHdfs stands alone. Each
 * started server is kept in a field so stop can shut down whatever was started: HBase first, then
 * the DataNode before its NameNode, and ZooKeeper last.
 */
package com.midadex.isimilar.distributed;

import java.io.File;
import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hdfs.server.datanode.DataNode;
import org.apache.hadoop.hdfs.server.namenode.NameNode;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/** the hosts of the tests in their JVM, on loopback and free ports: ZooKeeper, HDFS, HBase's master and region server */
public class TestHosts {

	private ServerCnxnFactory zookeeper;
	private NameNode nameNode;
	private DataNode dataNode;
	private LocalHBaseCluster hbase;

	/** the ZooKeeper server's port */
	public int startZooKeeper(File dir) throws Exception {
		// Port 0 asks the OS for a free port; 50 caps the client connections.
		zookeeper = ServerCnxnFactory.createFactory(new InetSocketAddress("localhost", 0), 50);
		// One folder holds both the snapshots and the transaction log; 2000 ms is the server's
		// tick time.
		zookeeper.startup(new ZooKeeperServer(dir, dir, 2000));
		// Read after startup, because only then is the bound port known.
		return zookeeper.getLocalPort();
	}

	/** a NameNode and a DataNode; the configuration names the NameNode as fs.default.name */
	public Configuration startHdfs(File dir) throws Exception {
		Configuration conf = new Configuration();
		// Port 0 here too; the bound port is written back below once the NameNode is up.
		conf.set("fs.default.name", "hdfs://127.0.0.1:0");
		conf.set("dfs.name.dir", new File(dir, "name").getPath());
		conf.set("dfs.data.dir", new File(dir, "data").getPath());
		for (String address : new String[] { "dfs.http.address", "dfs.datanode.address", "dfs.datanode.http.address",
				"dfs.datanode.ipc.address" })
			conf.set(address, "127.0.0.1:0");
		// A single DataNode cannot hold more than one replica.
		conf.setInt("dfs.replication", 1);
		// With no extension, safe mode ends as soon as its threshold is met, without an extra
		// wait.
		conf.setInt("dfs.safemode.extension", 0);
		// Writes a fresh namespace into dfs.name.dir before the NameNode starts on it.
		NameNode.format(conf);
		nameNode = NameNode.createNameNode(new String[0], conf);
		// The DataNode, and every client of the returned configuration, must reach the bound port,
		// not the 0 that was asked for.
		conf.set("fs.default.name", "hdfs://127.0.0.1:" + nameNode.getNameNodeAddress().getPort());
		dataNode = DataNode.createDataNode(new String[0], conf);
		// Waits with no timeout until the DataNode has registered, so writes made right after the
		// return find a node for their blocks.
		while (nameNode.getNamesystem().numLiveDataNodes() < 1)
			Thread.sleep(50);
		return conf;
	}

	/** a master and a region server against the ZooKeeper server, the root folder on the local file system */
	public Configuration startHBase(File dir, int zookeeperPort) throws Exception {
		Configuration conf = HBaseConfiguration.create();
		// A file: URI keeps HBase's data on the local disk, not on HDFS.
		conf.set("hbase.rootdir", dir.toURI().toString());
		conf.set("hbase.zookeeper.quorum", "localhost");
		conf.setInt("hbase.zookeeper.property.clientPort", zookeeperPort);
		// -1 turns the web UIs off, so they take no ports.
		conf.setInt("hbase.master.info.port", -1);
		conf.setInt("hbase.regionserver.info.port", -1);
		// Short waits and pauses let the master and the clients move on within a fraction of a
		// second.
		conf.setInt("hbase.master.wait.on.regionservers.interval", 100);
		conf.setInt("hbase.master.wait.on.regionservers.timeout", 100);
		conf.setInt("hbase.regionserver.msginterval", 200);
		conf.setInt("hbase.client.pause", 100);
		hbase = new LocalHBaseCluster(conf, 1, 1);
		hbase.startup();
		// Blocks with no timeout; the null check comes first because there may be no active master
		// yet.
		while (hbase.getActiveMaster() == null || !hbase.getActiveMaster().isInitialized())
			Thread.sleep(50);
		return conf;
	}

	/**
	 * A null field means that start method never ran, so stop also works after a partial setup.
	 */
	public void stop() {
		if (hbase != null) {
			hbase.shutdown();
			// join waits for the HBase threads to end before HDFS and ZooKeeper go down.
			hbase.join();
		}
		if (dataNode != null)
			dataNode.shutdown();
		if (nameNode != null)
			nameNode.stop();
		if (zookeeper != null)
			zookeeper.shutdown();
	}
}
