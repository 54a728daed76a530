/*
 * Represents a cluster center as a vector point that also carries a word id and a cluster size,
 * and serializes all three so the point can be stored and restored.
 */
package com.midadex.isimilar.index;

import com.midadex.isimilar.similarity.VectorPoint;
import com.midadex.isimilar.util.PrimitiveArrayUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class VisWord extends VectorPoint {

	private int id;
	private Object center;

	private int cluseterSize;

	public Object getCenter() {
		return center;
	}

	public VisWord() {

	}

	public VisWord(int id, Object center, int cluseterSize) {
		this.center = center;
		this.id = id;
		this.cluseterSize = cluseterSize;
	}

	/**
	 * Used when only a center is known, giving id -1 and size 0.
	 */
	public VisWord(Object center) {
		this(-1, center, 0);
	}

	public int getWordId() {
		return id;
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		id = in.readInt();
		center = PrimitiveArrayUtil.readArray(in);
		cluseterSize = in.readInt();
	}

	/**
	 * Writes the id, then the center, then the size; readFields must read them back in this same
	 * order.
	 */
	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(id);
		PrimitiveArrayUtil.writeArray(center, out);
		out.writeInt(cluseterSize);
	}

	@Override
	public Object getOriginal() {
		return center;
	}

}
