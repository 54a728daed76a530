/*
 * Keeps each shard's ShardMeta as the serialized data of a persistent znode named after the shard
 * under DConstants.ZNODE_INDEX_SHARD. It also builds and parses shard names. Reads, creates,
 * updates and deletes go through ZooKeeperFacade, whose boolean and null results are turned into
 * SimilarException subtypes here.
 */
package com.midadex.isimilar.distributed.protocol;

import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.SimilarException.ShardNotExistException;
import com.midadex.isimilar.SimilarException.ZookeeperException;
import com.midadex.isimilar.SimilarException.ZookeeperException.Operation;
import com.midadex.isimilar.distributed.DConstants;
import com.midadex.isimilar.distributed.util.ZooKeeperFacade;
import com.midadex.isimilar.io.SerializeUtil;

import java.io.IOException;

import org.apache.zookeeper.CreateMode;

/**
 * Reads and writes of the shards' metadata in zookeeper, and the shard names:
 * shard.&lt;warehouse&gt;.&lt;id&gt;
 */
public class ShardHelper {

	private static String getShardZNode(String shardName) {
		return ZooKeeperFacade.joinPath(DConstants.ZNODE_INDEX_SHARD, shardName);
	}

	public static boolean shardExist(ZooKeeperFacade zk, String shardName) {
		return zk.znodeExist(getShardZNode(shardName), null);
	}

	public static ShardMeta readShardMeta(ZooKeeperFacade zk, String shardName) throws SimilarException {
		// znodeData returns null both for a missing node and for a failed read, so both cases
		// surface as ShardNotExistException.
		byte[] data = zk.znodeData(getShardZNode(shardName), null);
		if (data == null) {
			throw new ShardNotExistException(shardName);
		}
		try {
			return SerializeUtil.readWritableFromByteArray(new ShardMeta(), data);
		} catch (IOException e) {
			throw new SimilarException("bad shard meta of " + shardName, e);
		}
	}

	public static void addNewShard(ZooKeeperFacade zk, ShardMeta meta) throws SimilarException {
		String node = getShardZNode(meta.getName());
		// createZNode returns false when the node already exists as well as on error, so adding a
		// name twice throws. PERSISTENT keeps the node after this session ends.
		if (!zk.createZNode(node, SerializeUtil.writeWritableToByteArray(meta).copyData(), CreateMode.PERSISTENT)) {
			throw new ZookeeperException(Operation.CREATE_NODE, node);
		}
	}

	public static void updateShardMeta(ZooKeeperFacade zk, ShardMeta meta) throws SimilarException {
		String node = getShardZNode(meta.getName());
		if (!zk.setZNodeData(node, SerializeUtil.writeWritableToByteArray(meta).copyData())) {
			throw new ZookeeperException(Operation.SET_DATA, node);
		}
	}

	public static void removeShard(ZooKeeperFacade zk, String shardName) throws SimilarException {
		String node = getShardZNode(shardName);
		// Deletion matches any version. It fails, and so throws, if the node is absent or still
		// has children such as the transition znode.
		if (!zk.znodeDelete(node)) {
			throw new ZookeeperException(Operation.DELETE_NODE, node);
		}
	}

	/**
	 * @return the prefix of the names of the warehouse's shards
	 */
	public static String getShardPrefix(String warehouse) {
		// For warehouse w this gives "shard" + separator + w + separator, the leading part shared
		// by all of w's shard names.
		return new StringBuilder("shard").append(DConstants.SHARD_NAME_SEPARATOR).append(warehouse)
				.append(DConstants.SHARD_NAME_SEPARATOR).toString();
	}

	public static String getWarehouseName(String shardName) {
		// Takes the text between the first and the last separator. With the shard.<warehouse>.<id>
		// form, "shard.a.b.7" gives "a.b", so a warehouse name may itself contain the separator.
		return shardName.substring(shardName.indexOf(DConstants.SHARD_NAME_SEPARATOR) + 1,
				shardName.lastIndexOf(DConstants.SHARD_NAME_SEPARATOR));
	}
}
