/*
 * Reads and writes a Float as four bytes with readFloat and writeFloat; the overload given a
 * cached object ignores it and returns a new value.
 */
package com.midadex.isimilar.io.serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class FloatSerializer implements Serializer<Float> {
	@Override
	public Float readObject(DataInput in) throws IOException {
		return in.readFloat();
	}

	@Override
	public void writeObject(Float obj, DataOutput out) throws IOException {
		out.writeFloat(obj);
	}

	@Override
	public Float readObject(DataInput in, Float cacheObj) throws IOException {
		return readObject(in);
	}

}
