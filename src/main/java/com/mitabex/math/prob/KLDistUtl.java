/*
 * Computes a Kullback-Leibler style divergence between two histograms, with a small demo on random
 * normalized vectors.
 */
package com.mitabex.math.prob;

/**
 * @brief KL distance util
 *
 */
public class KLDistUtl {

	public static double dist(double[] hist1, double[] hist2) {
		// Mismatched lengths are reported as 0 rather than an error.
		if (hist1.length != hist2.length) {
			return 0;
		}

		double sum = 0;
		for (int i = 0; i < hist1.length; i++) {
			// Bins where either side is zero are skipped, which avoids log of zero and division by
			// zero; with [0.5, 0.5] and [0.25, 0.75] the sum is about 0.3466 - 0.2027 = 0.1438 in
			// natural log.
			if (hist2[i] == 0 || hist1[i] == 0) {
				continue;
			}
			sum += hist1[i] * Math.log(hist1[i] / hist2[i]);
		}
		return sum;
	}

	public static void main(String[] args) {

		int k = 10000;
		double[] p1 = new double[k];
		double[] p2 = new double[k];
		double sum1 = 0;
		double sum2 = 0;
		for (int i = 0; i < k; i++) {
			p1[i] = Math.random();
			p2[i] = Math.random();
			sum1 += p1[i];
			sum2 += p2[i];
		}
		for (int i = 0; i < k; i++) {
			p1[i] = p1[i] / sum1;
			p2[i] = p2[i] / sum2;
		}

		// Both directions are printed since the measure is not symmetric.
		System.out.println(dist(p1, p2));
		System.out.println(dist(p2, p1));

	}

}
