package com.midadex.isimilar.distributed.protocol;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.ObjectWritable;
import org.apache.hadoop.io.Writable;

/**
 * An action the Master tells a daemon server to do, with its parameter (a
 * String, a primitive or a Writable; the shard name for the shard actions).
 */
public class Action implements Writable {

	public enum Type {
		INDEX_SHARD_ONLINE, INDEX_SHARD_OFFLINE
	}

	// to load the class of the parameter
	private static final Configuration CONF = new Configuration(false);

	private Type actionType;
	private Object param;

	public Action() {
	}

	public Action(Type actionType, Object param) {
		this.actionType = actionType;
		this.param = param;
	}

	public Type getActionType() {
		return actionType;
	}

	public Object getParam() {
		return param;
	}

	public void write(DataOutput out) throws IOException {
		out.writeUTF(actionType.name());
		ObjectWritable.writeObject(out, param, param == null ? Writable.class : param.getClass(), null);
	}

	public void readFields(DataInput in) throws IOException {
		actionType = Type.valueOf(in.readUTF());
		param = ObjectWritable.readObject(in, CONF);
	}

	@Override
	public String toString() {
		return new StringBuilder(actionType.name()).append('(').append(param).append(')').toString();
	}
}
