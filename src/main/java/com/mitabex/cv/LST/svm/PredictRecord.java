/*
 * Pairs a sample index with its predicted label and serializes the pair for Hadoop as two ints.
 */
package com.mitabex.cv.LST.svm;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

/**
 * 用于保存样本索引及其预测值
 *   
 */
public class PredictRecord implements Writable {
	/** 样本索引 */
	private int sampleIndex; 
	/** 预测值 */
	private int label; 
	
	public int getSampleIndex() {
		return sampleIndex;
	}

	public void setSampleIndex(int sampleIndex) {
		this.sampleIndex = sampleIndex;
	}

	public int getLabel() {
		return label;
	}

	public void setLabel(int label) {
		this.label = label;
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		// Fields are read in the same order write emits them, sampleIndex then label, eight bytes
		// per record.
		sampleIndex = in.readInt();
		label = in.readInt();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(sampleIndex);
		out.writeInt(label);
	}

}
