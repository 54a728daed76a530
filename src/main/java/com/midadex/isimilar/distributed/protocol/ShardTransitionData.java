package com.midadex.isimilar.distributed.protocol;

import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.distributed.DConstants;
import com.midadex.isimilar.distributed.util.ZooKeeperFacade;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

/**
 * The result of a shard's transition (online or offline) on a daemon server,
 * which the server writes to the transition znode of the shard that the
 * Master created and watches. A failure comes with the reason.
 */
public class ShardTransitionData implements Writable {
	private String server;
	private String shardName;
	private Action.Type actionType;
	private Exception exception;

	public ShardTransitionData() {
	}

	public ShardTransitionData(String server, String shardName, Action.Type actionType) {
		this.server = server;
		this.shardName = shardName;
		this.actionType = actionType;
	}

	/**
	 * @return the transition znode of the shard, a child of its znode
	 */
	public static String getTransitionZNode(String shardName) {
		return ZooKeeperFacade.joinPath(ZooKeeperFacade.joinPath(DConstants.ZNODE_INDEX_SHARD, shardName),
				"transition");
	}

	public String getServer() {
		return server;
	}

	public String getShardName() {
		return shardName;
	}

	public Action.Type getActionType() {
		return actionType;
	}

	/**
	 * @return the reason the transition failed, null if it succeeded
	 */
	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public void write(DataOutput out) throws IOException {
		out.writeUTF(server);
		out.writeUTF(shardName);
		out.writeUTF(actionType.name());
		out.writeBoolean(exception != null);
		if (exception != null) {
			out.writeUTF(exception.toString());
		}
	}

	public void readFields(DataInput in) throws IOException {
		server = in.readUTF();
		shardName = in.readUTF();
		actionType = Action.Type.valueOf(in.readUTF());
		exception = in.readBoolean() ? new SimilarException(in.readUTF()) : null;
	}
}
