/*
 * Forwards the inner product of two feature vectors to LatentSVM.innerProd.
 */
package com.mitabex.cv.detection.partmodel;

public class MathUtility {
	public static double innerProd(double[] fea1, double[] fea2){
		return LatentSVM.innerProd(fea1, fea2);
	}
}
