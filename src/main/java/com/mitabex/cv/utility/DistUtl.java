/*
 * Euclidean distance between two feature vectors, worked out by Point.L2Dist.
 */
package com.mitabex.cv.utility;

import com.mitabex.cv.cluster.Point;

public class DistUtl {
	/**
	 * 欧氏距离
	 */
	public static double L2Dist(double[] fea1, double[] fea2){
		return Point.L2Dist(fea1, fea2);
	}
}
