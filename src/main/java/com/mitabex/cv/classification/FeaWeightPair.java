/*
 * Pairs a feature's keyword ID with its weight in a feature sequence.
 */
package com.mitabex.cv.classification;

public class FeaWeightPair {
	//特征序列中的第i个特征，其关键词ID为feaID
	public int feaID; 
	//该特征在该特征序列中的分布率，即在组成树干时，该特征所占的比重
	public double lemda; 
}
