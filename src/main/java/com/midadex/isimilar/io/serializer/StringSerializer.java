/*
 * Reads and writes a String in DataOutput's modified UTF-8 form with a two-byte length prefix, so
 * writeUTF throws on encodings longer than 65535 bytes.
 */
package com.midadex.isimilar.io.serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class StringSerializer implements Serializer<String> {
	@Override
	public String readObject(DataInput in) throws IOException {
		return in.readUTF();
	}

	@Override
	public void writeObject(String obj, DataOutput out) throws IOException {
		out.writeUTF(obj);
	}

	@Override
	public String readObject(DataInput in, String cacheObj) throws IOException {
		return readObject(in);
	}

}
