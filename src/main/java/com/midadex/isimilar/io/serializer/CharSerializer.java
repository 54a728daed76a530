/*
 * Reads and writes a Character as two bytes via readChar and writeChar; the overload with a cached
 * object discards it and reads anew.
 */
package com.midadex.isimilar.io.serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CharSerializer implements Serializer<Character> {
	@Override
	public Character readObject(DataInput in) throws IOException {
		return in.readChar();
	}

	@Override
	public void writeObject(Character obj, DataOutput out) throws IOException {
		out.writeChar(obj);
	}

	@Override
	public Character readObject(DataInput in, Character cacheObj)
			throws IOException {
		return readObject(in);
	}
}
