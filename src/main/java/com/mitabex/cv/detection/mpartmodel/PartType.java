/*
 * Plain holder for one subtype of a part: its type index, appearance filter weights, deform
 * weights and bias. The setters store the given array references as they are, and the getters
 * return them, so callers share and can modify the same arrays.
 */
package com.mitabex.cv.detection.mpartmodel;

/**
 * 部件类型
 * 
 * 每个子类型都有部件filter，部件bias和父节点链接filter（有的无父）
 * 目前支持两个子类型
 */
public class PartType{
	
	/**
	 * 类型号，目前只有0，1
	 */
	int typeIndex;
	
	/**
	 * 部件的过滤器
	 */
	double partFilter[];

	/**
	 * 部件偏移filter
	 */
	double deformFilter[];

	/**
	 * 部件偏移bias
	 */
	double bias;

	
	public int getTypeIndex() {
		return typeIndex;
	}

	public void setTypeIndex(int typeIndex) {
		this.typeIndex = typeIndex;
	}

	public double[] getPartFilter() {
		return partFilter;
	}

	public void setPartFilter(double[] partFilter) {
		this.partFilter = partFilter;
	}



	public double[] getDeformFilter() {
		return deformFilter;
	}

	public void setDeformFilter(double[] deformFilter) {
		this.deformFilter = deformFilter;
	}

	public void setBias(double bias) {
		this.bias = bias;
	}

	public double getBias() {
		return bias;
	}
	
	
}
