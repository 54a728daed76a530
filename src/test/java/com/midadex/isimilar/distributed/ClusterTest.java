package com.midadex.isimilar.distributed;

import static org.junit.Assert.assertEquals;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.Image;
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

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
 * drawn images is added and assigned through the shard console, its commands piped in at once, and found by a
 * WarehouseSearcher and by the search client; a shard server that leaves the registry is no longer searched.
 */
public class ClusterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return String.valueOf(socket.getLocalPort());
	}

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
		InputStream stdin = System.in;
		try {
			// the warehouse in this JVM's keeper for the indexer, in zookeeper for the master
			if (!SimilarKeeper.isInited())
				SimilarKeeper.init(new Config(false));
			SimilarKeeper.getInstance().createWarehouse("books", null);
			new DistributedKeeper(conf).createWarehouse("books",
					SimilarKeeper.getInstance().getProfiler().warehouseDescriptor("books"));
			File index = new File(tmp.getRoot(), "index");
			IndexesTest.index("books", index, 1, 2, 3);
			File zip = new File(tmp.getRoot(), "shard.books.1.zip");
			FileUtil.zipFolder(index, zip);

			master.start();
			daemon.start();
			ZooKeeperFacade zk = new ZooKeeperFacade(conf);
			ServerAddress address = SerializeUtil.readWritableFromByteArray(new ServerAddress(),
					zk.znodeData(DConstants.ZNODE_MASTER, null));
			ClusterProtocol cluster = (ClusterProtocol) RPC.getProxy(ClusterProtocol.class, 1L, address.getAddress(),
					new Configuration());
			MasterIndexProtocol shards = (MasterIndexProtocol) RPC.getProxy(MasterIndexProtocol.class, 1L,
					address.getAddress(), new Configuration());
			while (cluster.listServers().length == 0)
				Thread.sleep(100);
			System.setIn(new ByteArrayInputStream(("add shard.books.1 " + zip.toURI() + "\nassign shard.books.1\nexit\n")
					.getBytes("UTF-8")));
			ShardClient.run(conf);
			String node = "/isimilar_v2/warehouse/books/shard_servers";
			while (!zk.znodeExist(node, null))
				Thread.sleep(100);
			assertEquals(new Text(daemon.getName()), shards.getWarehouseShards("books").get(new Text("shard.books.1")));
			RPC.stopProxy(cluster);
			RPC.stopProxy(shards);

			WarehouseSearcher searcher = WarehouseSearcher.open("books", conf);
			Image drawn = IndexesTest.draw(2);
			ImageQuery query = new ImageQuery(drawn);
			TopSimilars top = searcher.findSimilars(query, 3);
			ImSimilarityEnum first = top.iterator();
			first.next();
			assertEquals(top.toString(), 2, first.id());

			File image = tmp.newFile("2.jpg");
			FileUtil.bytesToFile(drawn.imageBytes(), 0, drawn.size(), image);
			System.setIn(new ByteArrayInputStream((image + "\n" + image + "\nexit\n").getBytes("UTF-8")));
			SearcherClient.main(new String[] { "books",
					new DataInputStream(new ByteArrayInputStream(zk.znodeData(node, null))).readUTF() });

			zk.setZNodeData(node, new byte[0]);
			for (int i = 0; i < 50 && searcher.findSimilars(query, 3).topSize() > 0; i++)
				Thread.sleep(100);
			assertEquals(0, searcher.findSimilars(query, 3).topSize());
			searcher.close();
			zk.close();
		} finally {
			System.setIn(stdin);
			if (daemon.isRunning())
				daemon.shutdown();
			if (master.isRunning())
				master.shutdown();
			factory.shutdown();
		}
	}
}
