/*
 * Starts one in-process ZooKeeper server for the whole class on a free port and points two
 * DistributedKeeper instances at it, so each check writes through one keeper and reads through the
 * other. The server and both keepers are shared by all tests, and nothing is cleared between them,
 * so each test uses names the others do not touch. The last test launches Coordinate in a separate
 * JVM against the same server and looks for the znode it leaves.
 */
package com.midadex.isimilar.admin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.TagGroup;
import com.midadex.isimilar.distributed.DistributedKeeper;
import com.midadex.isimilar.distributed.util.ZooKeeperFacade;
import com.midadex.isimilar.feature.FeatureType;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** the keepers of two consoles on one ZooKeeper server the test starts; admin.Coordinate on it */
public class DistributedKeeperTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static ServerCnxnFactory factory;
	private static Config conf;
	private static DistributedKeeper first, second;

	@BeforeClass
	public static void startZooKeeper() throws Exception {
		File dir = tmp.newFolder("zk");
		// Port 0 lets the system pick a free port, and 20 caps client connections per host.
		factory = ServerCnxnFactory.createFactory(new InetSocketAddress("localhost", 0), 20);
		// Snapshots and transaction logs share one temporary folder, with a 2000 ms tick.
		factory.startup(new ZooKeeperServer(dir, dir, 2000));
		conf = new Config();
		// The quorum uses the port actually bound, read back from the factory.
		conf.setProperty("isimilar.zk.quorum", "localhost:" + factory.getLocalPort());
		first = new DistributedKeeper(conf);
		second = new DistributedKeeper(conf);
	}

	@AfterClass
	public static void stopZooKeeper() {
		// Only the server is stopped, and the keepers' sessions end with it.
		factory.shutdown();
	}

	/** a warehouse one keeper makes, the other sees: its descriptor, config updates, disabling */
	@Test
	public void warehousesAreSharedThroughZooKeeper() throws Exception {
		WarehouseConfig wc = new WarehouseConfig();
		wc.setTinySize(64);
		first.createWarehouse("photos", new WarehouseDescriptor("tester", wc));

		assertTrue(second.warehouseExist("photos"));
		assertEquals(Arrays.asList("photos"), second.listWarehouses());
		WarehouseDescriptor read = second.warehouseDescriptor("photos");
		assertEquals("tester", read.getOwner());
		assertEquals(64, read.getConf().getTinySize());

		read.getConf().setIndexFeatures(new FeatureType[] { FeatureType.TINY });
		// The change is written through the second keeper and read back through the first, so both
		// directions of sharing are checked.
		second.updateWarehouseDescriptor("photos", read);
		assertArrayEquals(new FeatureType[] { FeatureType.TINY }, first.warehouseDescriptor("photos").getConf()
				.getIndexFeatures());

		assertFalse(second.isWarehouseDisable("photos"));
		first.disableWarehouse("photos");
		assertTrue(second.isWarehouseDisable("photos"));

		// An unknown warehouse gives false and null rather than an exception.
		assertFalse(first.warehouseExist("cars"));
		assertNull(first.warehouseDescriptor("cars"));
	}

	/** tag groups and their tags are shared; a second group or tag of a name is refused as existing */
	@Test
	public void tagGroupsAndTagsAreSharedThroughZooKeeper() throws Exception {
		first.addTagGroup("animals", new TagGroup.Descriptor("tester", 1L, "four legged"));
		try {
			second.addTagGroup("animals", new TagGroup.Descriptor("tester", 2L, "again"));
			// Reached only if the duplicate group was accepted.
			fail();
		} catch (SimilarException.TagGroupExistException e) {
		}
		// The refused duplicate must leave the first description in place.
		assertEquals("four legged", second.tagGroupDescriptor("animals").getDescription());
		assertNull(second.tagGroupDescriptor("plants"));
		assertEquals(Arrays.asList("animals"), second.listTagGroups());

		// the console hands the keeper a TagGroup that the JVM's keeper knows
		if (!SimilarKeeper.isInited())
			SimilarKeeper.init(new Config());
		SimilarKeeper.getInstance().addTagGroup("animals", "four legged");
		TagGroup animals = TagGroup.get("animals");

		first.addTag("cat", animals);
		second.addTag("dog", animals);
		try {
			second.addTag("cat", animals);
			fail();
		} catch (SimilarException.ImageTagExistException e) {
		}
		// Compared as sets, so the order getTagNames returns does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("cat", "dog")), new HashSet<String>(first.getTagNames(animals)));
	}

	/** ids count up from 1 a name, and two keepers allocating at once never get the same id */
	@Test
	public void uniqueIdsCountUpAcrossKeepers() throws Exception {
		// Each name has its own counter, so "tags" still starts at 1 after "images" reached 2.
		assertEquals(1, first.allocateUniqueID("images"));
		assertEquals(2, second.allocateUniqueID("images"));
		assertEquals(1, second.allocateUniqueID("tags"));

		// Synchronized because both threads add at once; a duplicate id would collapse in the set
		// and show up as a size below 30.
		final Set<Long> ids = Collections.synchronizedSet(new HashSet<Long>());
		Thread[] threads = new Thread[2];
		for (int t = 0; t < 2; t++) {
			final DistributedKeeper keeper = t == 0 ? first : second;
			threads[t] = new Thread() {
				public void run() {
					try {
						for (int i = 0; i < 15; i++)
							ids.add(keeper.allocateUniqueID("images"));
					} catch (SimilarException e) {
						// An exception ends only this thread, and the ids it never added then fail
						// the size check.
						throw new RuntimeException(e);
					}
				}
			};
			threads[t].start();
		}
		for (Thread thread : threads)
			thread.join();
		assertEquals(30, ids.size());
		// Two ids earlier plus 30 from the threads used 1 to 32, so the next must be 33.
		assertEquals(33, first.allocateUniqueID("images"));
	}

	/** a quorum that can't be reached fails the keeper after the session timeout */
	@Test(expected = IllegalStateException.class)
	public void keeperFailsWhenNoQuorumAnswers() throws Exception {
		// Binding and then closing a socket yields a port with nothing listening, and the 500 ms
		// session timeout keeps the wait for failure short.
		ServerSocket socket = new ServerSocket(0);
		Config down = new Config();
		down.setProperty("isimilar.zk.quorum", "localhost:" + socket.getLocalPort());
		down.setProperty("isimilar.zk.session.timeout", "500");
		socket.close();
		new DistributedKeeper(down);
	}

	/** Coordinate's main, started as its user starts it, marks itself up under the configured root */
	@Test
	public void coordinateMarksItselfUp() throws Exception {
		File root = tmp.newFolder("run");
		new File(root, "conf").mkdir();
		// The properties go under conf in the folder that becomes the child's working directory.
		FileWriter writer = new FileWriter(new File(root, "conf/isimilar-core.properties"));
		writer.write("isimilar.zk.quorum=" + conf.getProperty("isimilar.zk.quorum")
				+ "\nisimilar.zk.path.isimilarroot=/isimilar_v2\n");
		writer.close();
		// The child runs with this JVM's java binary and classpath, and its stderr and stdout both
		// go to out.txt.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), Coordinate.class.getName()).directory(root)
				.redirectErrorStream(true).redirectOutput(new File(root, "out.txt")).start();
		// waitFor blocks until the child exits, and it must exit with 0.
		assertEquals(0, process.waitFor());

		ZooKeeperFacade zk = new ZooKeeperFacade(conf);
		// The node must sit under the root named in the written properties, not the default one.
		assertTrue(zk.znodeExist("/isimilar_v2/coordinate/up", null));
		zk.close();
	}
}
