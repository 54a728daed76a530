/*
 * Pairs a file name with its feature vector in package-private fields that carry no behaviour.
 */
package com.mitabex.cv.test;

public class FeaRecord {
	String fileName;
	double[] fea;
}
