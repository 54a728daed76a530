/*
 * Reads and writes an Integer as a four-byte big-endian int; the cached-object read ignores its
 * argument, and writing null throws NullPointerException on unboxing.
 */
package com.midadex.isimilar.io.serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class IntSerializer implements Serializer<Integer> {
	@Override
	public Integer readObject(DataInput in) throws IOException {
		return in.readInt();
	}

	@Override
	public void writeObject(Integer obj, DataOutput out) throws IOException {
		out.writeInt(obj);
	}

	@Override
	public Integer readObject(DataInput in, Integer cacheObj)
			throws IOException {
		return readObject(in);
	}
}
