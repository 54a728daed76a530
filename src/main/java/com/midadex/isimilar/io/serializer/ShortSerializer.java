/*
 * Reads and writes a Short as two bytes with readShort and writeShort; the cached-object overload
 * ignores its argument and reads a new value.
 */
package com.midadex.isimilar.io.serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ShortSerializer implements Serializer<Short> {
	@Override
	public Short readObject(DataInput in) throws IOException {
		return in.readShort();
	}

	@Override
	public void writeObject(Short obj, DataOutput out) throws IOException {
		out.writeShort(obj);
	}

	@Override
	public Short readObject(DataInput in, Short cacheObj) throws IOException {
		return readObject(in);
	}
}
