/*
 * Runs a whole cluster inside one JVM: an in-process ZooKeeper server, a Master and a DaemonServer
 * on free ports. It builds an index of three drawn images and zips it as a shard. The shard is
 * then registered and assigned through the master's RPC, and the test waits for the assignment to
 * appear in ZooKeeper before querying it with a WarehouseSearcher. The warehouse must exist both
 * in this JVM's SimilarKeeper and in ZooKeeper before the shard is added.
 */
package com.midadex.isimilar.distributed;

import static org.junit.Assert.assertEquals;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.admin.SimilarKeeper;
import com.midadex.isimilar.distributed.master.Master;
import com.midadex.isimilar.distributed.protocol.ClusterProtocol;
import com.midadex.isimilar.distributed.protocol.MasterIndexProtocol;
import com.midadex.isimilar.distributed.server.DaemonServer;
import com.midadex.isimilar.distributed.util.ZooKeeperFacade;
import com.midadex.isimilar.index.IndexesTest;
import com.midadex.isimilar.io.SerializeUtil;
import com.midadex.isimilar.search.ImSimilarityEnum;
import com.midadex.isimilar.search.ImageQuery;
import com.midadex.isimilar.search.TopSimilars;
import com.midadex.isimilar.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.ipc.RPC;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The cluster in this JVM: a ZooKeeper server, the master and a daemon server; a shard zipped from an index of
 * drawn images is added and assigned through the master's RPC as the shard console does, and found by a
 * WarehouseSearcher.
 */
public class ClusterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Binding port 0 asks the system for a free port, and the socket is closed so the master or
	 * daemon can bind it.
	 */
	private static String freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return String.valueOf(socket.getLocalPort());
	}

	/**
	 * The 60 s timeout also bounds the polling loops below, which have no limit of their own.
	 */
	@Test(timeout = 60000)
	public void aShardAssignedToTheDaemonAnswersAQuery() throws Exception {
		File zkDir = tmp.newFolder("zk");
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("localhost", 0), 20);
		factory.startup(new ZooKeeperServer(zkDir, zkDir, 2000));
		Config conf = new Config();
		conf.setProperty("isimilar.zk.quorum", "localhost:" + factory.getLocalPort());
		conf.setProperty("isimilar.distributed.master.port", freePort());
		conf.setProperty("isimilar.distributed.master.safemode.ms", "0");
		conf.setProperty("isimilar.distributed.server.port", freePort());
		conf.setProperty("isimilar.distributed.server.shard.port", "0");
		Master master = new Master(conf);
		DaemonServer daemon = new DaemonServer(conf);
		// The finally block stops only what is still running, and it stops the ZooKeeper server
		// last.
		try {
			// the warehouse in this JVM's keeper for the indexer, in zookeeper for the master
			if (!SimilarKeeper.isInited())
				SimilarKeeper.init(new Config(false));
			SimilarKeeper.getInstance().createWarehouse("books", null);
			new DistributedKeeper(conf).createWarehouse("books",
					SimilarKeeper.getInstance().getProfiler().warehouseDescriptor("books"));
			File index = new File(tmp.getRoot(), "index");
			// Indexes the images drawn for ids 1, 2 and 3.
			IndexesTest.index("books", index, 1, 2, 3);
			File zip = new File(tmp.getRoot(), "shard.books.1.zip");
			FileUtil.zipFolder(index, zip);

			master.start();
			daemon.start();
			ZooKeeperFacade zk = new ZooKeeperFacade(conf);
			// The master publishes its RPC address in its znode, which is read back as a
			// ServerAddress.
			ServerAddress address = SerializeUtil.readWritableFromByteArray(new ServerAddress(),
					zk.znodeData(DConstants.ZNODE_MASTER, null));
			ClusterProtocol cluster = (ClusterProtocol) RPC.getProxy(ClusterProtocol.class, 1L, address.getAddress(),
					new Configuration());
			MasterIndexProtocol shards = (MasterIndexProtocol) RPC.getProxy(MasterIndexProtocol.class, 1L,
					address.getAddress(), new Configuration());
			// Waits until the daemon has registered with the master before the shard is added and
			// assigned.
			while (cluster.listServers().length == 0)
				Thread.sleep(100);
			shards.addShard("shard.books.1", zip.toURI().toString());
			shards.assign("shard.books.1");
			// The shard_servers znode appearing is taken as the sign that the assignment is
			// published.
			while (!zk.znodeExist("/isimilar_v2/warehouse/books/shard_servers", null))
				Thread.sleep(100);
			zk.close();
			// The master must map the shard to this daemon's name.
			assertEquals(new Text(daemon.getName()), shards.getWarehouseShards("books").get(new Text("shard.books.1")));
			RPC.stopProxy(cluster);
			RPC.stopProxy(shards);

			WarehouseSearcher searcher = WarehouseSearcher.open("books", conf);
			// Queries with the same drawing as indexed image 2, so its id must rank first among
			// the top 3.
			TopSimilars top = searcher.findSimilars(new ImageQuery(IndexesTest.draw(2)), 3);
			searcher.close();
			ImSimilarityEnum first = top.iterator();
			first.next();
			assertEquals(top.toString(), 2, first.id());
		} finally {
			if (daemon.isRunning())
				daemon.shutdown();
			if (master.isRunning())
				master.shutdown();
			factory.shutdown();
		}
	}
}
