/*
 * Reads and writes a Boolean as one byte with readBoolean and writeBoolean; the cached-object
 * overload ignores its argument.
 */
package com.midadex.isimilar.io.serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class BoolSerializer implements Serializer<Boolean> {
	@Override
	public Boolean readObject(DataInput in) throws IOException {
		return in.readBoolean();
	}

	@Override
	public void writeObject(Boolean obj, DataOutput out) throws IOException {
		// A null obj throws NullPointerException on unboxing.
		out.writeBoolean(obj);
	}

	@Override
	public Boolean readObject(DataInput in, Boolean cacheObj)
			throws IOException {
		return readObject(in);
	}

}
