/*
 * Wraps one image's id and its primitive feature array as a serializable VectorPoint; getOriginal
 * hands back the array itself for distance computations.
 */
package com.midadex.isimilar.feature.bridge;

import com.midadex.isimilar.similarity.VectorPoint;
import com.midadex.isimilar.util.PrimitiveArrayUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The feature vector of one image as a point of a metric space; index.SimpleIndexer.VectorRecord
 * is this record.
 */
public class SimpleRecord extends VectorPoint {
	private long imageId;
	private Object vectorWord;

	public SimpleRecord(long imageId, Object vector) {
		this.vectorWord = vector;
		this.imageId = imageId;
	}

	public SimpleRecord() {
	}

	public long getImageId() {
		return this.imageId;
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		this.imageId = in.readLong();
		// Fields are read in the order write emits them: the id as a long, then the array through
		// PrimitiveArrayUtil.
		this.vectorWord = PrimitiveArrayUtil.readArray(in);
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeLong(imageId);
		PrimitiveArrayUtil.writeArray(vectorWord, out);
	}

	@Override
	public int hashCode() {
		int prime = 31;
		int result = super.hashCode();
		// The 64-bit id is folded into 32 bits by XORing its high half into its low half, e.g.
		// 2^32+5 contributes 1 XOR 5 = 4.
		result = prime * result + (int) (this.imageId ^ this.imageId >>> 32);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SimpleRecord other = (SimpleRecord) obj;
		// Equality rests on the image id alone; the vectors are not compared.
		if (this.imageId != other.imageId)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return String.format("Simple record, image id is %d",
				this.imageId);
	}

	@Override
	public Object getOriginal() {
		return this.vectorWord;
	}
}
