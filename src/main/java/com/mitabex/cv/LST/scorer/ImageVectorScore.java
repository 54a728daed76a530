/*
 * Carries one image's ID, a positive flag and a vector of doubles between Hadoop tasks. write and
 * readFields must use the same field order (flag, ID, vector length, values), so the two methods
 * change together.
 */
package com.mitabex.cv.LST.scorer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public class ImageVectorScore implements Writable {

	private int imageID;
	private boolean positive;
	/**
	 * Starts as an empty array so that write works before setVector is called. write reads
	 * vector.length, so setVector must not be given null.
	 */
	private double[] vector = new double[0];

	public int getImageID() {
		return imageID;
	}

	public void setImageID(int imageID) {
		this.imageID = imageID;
	}

	public boolean isPositive() {
		return positive;
	}

	public void setPositive(boolean pos) {
		positive = pos;
	}

	public double[] getVector() {
		return vector;
	}

	public void setVector(double[] vector) {
		this.vector = vector;
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		positive = in.readBoolean();
		imageID = in.readInt();
		// The length read from the stream sizes a fresh array, so an object reused for many
		// records never keeps values from an earlier, longer vector.
		vector = new double[in.readInt()];
		for (int i = 0; i < vector.length; i++)
			vector[i] = in.readDouble();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeBoolean(positive);
		out.writeInt(imageID);
		out.writeInt(vector.length);
		for (int i = 0; i < vector.length; i++)
			out.writeDouble(vector[i]);
	}

}
