/*
 * Reads and writes a Long as eight bytes with readLong and writeLong; the overload with a cached
 * object discards it and reads a fresh value.
 */
package com.midadex.isimilar.io.serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class LongSerializer implements Serializer<Long> {
	@Override
	public Long readObject(DataInput in) throws IOException {
		return new Long(in.readLong());
	}

	@Override
	public void writeObject(Long obj, DataOutput out) throws IOException {
		out.writeLong(obj);
	}

	@Override
	public Long readObject(DataInput in, Long cacheObj) throws IOException {
		return readObject(in);
	}

}
