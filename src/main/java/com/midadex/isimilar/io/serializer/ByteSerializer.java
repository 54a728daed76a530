/*
 * Reads and writes a Byte as one byte through DataInput and DataOutput; the overload taking a
 * cached object ignores it.
 */
package com.midadex.isimilar.io.serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ByteSerializer implements Serializer<Byte> {
	@Override
	public Byte readObject(DataInput in) throws IOException {
		return in.readByte();
	}

	@Override
	public void writeObject(Byte obj, DataOutput out) throws IOException {
		out.writeByte(obj);
	}

	@Override
	public Byte readObject(DataInput in, Byte cacheObj) throws IOException {
		return readObject(in);
	}

}
