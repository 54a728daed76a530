/*
 * Reads and writes a Double as eight bytes with readDouble and writeDouble; a null value fails on
 * unboxing, and the cached-object overload ignores its argument.
 */
package com.midadex.isimilar.io.serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class DoubleSerializer implements Serializer<Double> {
	@Override
	public Double readObject(DataInput in) throws IOException {
		return in.readDouble();
	}

	@Override
	public void writeObject(Double obj, DataOutput out) throws IOException {
		out.writeDouble(obj);
	}

	@Override
	public Double readObject(DataInput in, Double cacheObj) throws IOException {
		return readObject(in);
	}

}
