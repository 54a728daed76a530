package com.mitabex.inference.prob;

/**
 * @brief Contain pair of prob and label
 * 
 */
public class ProbPair {
	public int label;
	public double prob;

}
