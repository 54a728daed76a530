/*
 * Wraps a raw byte array as a Hadoop Writable, so an image's bytes can be serialized with a length
 * prefix and read back.
 */
package com.midadex.isimilar;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public class Image implements Writable {

	protected byte[] imageBytes = null;

	public Image() {

	}

	public byte[] imageBytes() {
		return imageBytes;
	}

	public Image(byte[] imageBytes) {
		this.imageBytes = imageBytes;

	}

	public int size() {
		return imageBytes.length;
	}


	/**
	 * Reads the format written by write: a 4-byte length, then exactly that many bytes into a new
	 * array that replaces the old one.
	 */
	public void readFields(DataInput in) throws IOException {

		int len = in.readInt();
		imageBytes = new byte[len];
		in.readFully(imageBytes);
	}

	/**
	 * Before readFields or the byte constructor, imageBytes is null, so this method, size and
	 * toString would throw.
	 */
	public void write(DataOutput out) throws IOException {

		out.writeInt(imageBytes.length);
		out.write(imageBytes);
	}

	public String toString() {
		return new StringBuilder("Image Size: ").append(imageBytes.length)
				.toString();
	}

}
