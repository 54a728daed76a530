/*
 * Falls back on Java object serialization. Each call wraps the DataInput or DataOutput in a new
 * ObjectInputStream or ObjectOutputStream, using it directly when it already is a stream and
 * otherwise a byte-by-byte adapter. Every call writes or reads its own stream header, so each read
 * must pair with exactly one write.
 */
package com.midadex.isimilar.io.serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class DefaultObjectSerializer implements Serializer<Object> {
	private class OutputWrapper extends OutputStream {
		private DataOutput out;

		public OutputWrapper(DataOutput out) {
			this.out = out;
		}

		@Override
		public void write(int b) throws IOException {
			out.writeByte(b);
		}
	}

	private static class InputWrapper extends InputStream {
		private DataInput in;

		InputWrapper(DataInput in) {
			this.in = in;
		}

		@Override
		public int read() throws IOException {
			// Masks the value to 0..255 because InputStream.read must return an unsigned byte; a
			// signed -1 would be taken as end of stream.
			return in.readByte() & 0xFF;
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		ObjectInputStream ois = new ObjectInputStream(
				(in instanceof InputStream) ? (InputStream) in
						: new InputWrapper(in));
		try {
			return ois.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("cannot create new instance for the object", e);
		}
	}

	@Override
	public void writeObject(Object obj, DataOutput out) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(
				(out instanceof OutputStream) ? (OutputStream) out
						: new OutputWrapper(out));
		oos.writeObject(obj);
	}

	@Override
	public Object readObject(DataInput in, Object cacheObj) throws IOException {
		return readObject(in);
	}
}
