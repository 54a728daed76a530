package com.midadex.isimilar.distributed.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.midadex.isimilar.distributed.protocol.ShardMeta.Status;
import com.midadex.isimilar.io.SerializeUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import org.apache.hadoop.io.Writable;
import org.junit.Test;

/** the data the master and the daemon servers keep in znodes and send through RPC, written and read back */
public class ProtocolDataTest {

	/**
	 * Writes data in its Writable form, reads those bytes into the empty instance into, and
	 * returns into.
	 */
	private static <T extends Writable> T readBack(Writable data, T into) throws IOException {
		return SerializeUtil.readWritableFromByteArray(into, SerializeUtil.writeWritableToByteArray(data).copyData());
	}

	/** a shard's znode: its name, zip URL and status; a daemon server's znode: its ports */
	@Test
	public void znodeDataReadsBack() throws Exception {
		URL zip = new URL("file:/tmp/shard.books.7.zip");
		ShardMeta meta = readBack(new ShardMeta("shard.books.7", zip, Status.OFFILE), new ShardMeta());
		assertEquals("shard.books.7", meta.getName());
		assertEquals(zip, meta.getResourceUrl());
		assertTrue(meta.isStatus(Status.OFFILE));

		ServerInfo info = readBack(new ServerInfo("localhost", 21010, 21011), new ServerInfo());
		// The server name is host:port built from the first port; the shard server port travels as
		// a separate field.
		assertEquals("localhost:21010", ServerInfo.toServerName(info.getHostName(), info.getPort()));
		assertEquals(21011, info.getShardServerPort());
	}

	/** an action names its shard; a failed transition carries its reason back to the master, a done one none */
	@Test
	public void actionsAndTransitionsReadBack() throws Exception {
		Action action = readBack(new Action(Action.Type.INDEX_SHARD_OFFLINE, "shard.books.7"), new Action());
		assertEquals(Action.Type.INDEX_SHARD_OFFLINE, action.getActionType());
		assertEquals("shard.books.7", action.getParam());

		ShardTransitionData failed = new ShardTransitionData("localhost:21010", "shard.books.7",
				Action.Type.INDEX_SHARD_ONLINE);
		// Only the message is checked on the way back, not the exception's class.
		failed.setException(new FileNotFoundException("/tmp/shard.books.7.zip"));
		failed = readBack(failed, new ShardTransitionData());
		assertEquals("localhost:21010", failed.getServer());
		assertEquals("shard.books.7", failed.getShardName());
		assertTrue(failed.getException().getMessage().contains("/tmp/shard.books.7.zip"));
		// A transition with no exception set reads back with null, not with an empty exception.
		assertNull(readBack(new ShardTransitionData("localhost:21010", "shard.books.7", Action.Type.INDEX_SHARD_ONLINE),
				new ShardTransitionData()).getException());
	}

	/** a server's load: the shards of each warehouse it serves, and its free space */
	@Test
	public void serverLoadReadsBack() throws Exception {
		ServerLoad load = readBack(new ServerLoad(new ShardLoad[] {
				new ShardLoad("books", new String[] { "shard.books.1", "shard.books.2" }),
				new ShardLoad("cars", new String[] { "shard.cars.1" }) }), new ServerLoad());
		assertEquals(2, load.getShardLoads().length);
		assertArrayEquals(new String[] { "shard.books.1", "shard.books.2" }, load.getShardLoads()[0].getShardNames());
		assertEquals(1, load.getShardLoads()[1].shardCount());
		// The free space is not given to the constructor, yet it reads back above zero.
		assertTrue(load.getFreeSpaceMB() > 0);
	}

	/** shard names are shard.&lt;warehouse&gt;.&lt;id&gt;: the master finds a warehouse's shards by their prefix */
	@Test
	public void shardNamesCarryTheirWarehouse() {
		assertEquals("books", ShardHelper.getWarehouseName("shard.books.12"));
		assertTrue("shard.books.12".startsWith(ShardHelper.getShardPrefix("books")));
		// "shard.bookshelf.1" begins with "shard.books", so the prefix must run past the name, to
		// at least "shard.books."; otherwise books would claim the shards of bookshelf.
		assertFalse("shard.bookshelf.1".startsWith(ShardHelper.getShardPrefix("books")));
	}
}
