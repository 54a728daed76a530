/*
 * Plain holder tying a feature ID to three double values.
 */
package com.mitabex.cv.fpursuit.mapred;

public class SelectedFeature {
	int feaID;
	double lam;
	double gain;
	double lz;
}
