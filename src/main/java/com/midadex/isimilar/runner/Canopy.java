/*
 * A cluster centre with a point count. absorbCheck tests whether a point lies strictly closer than
 * mergeDist to the centroid, and toString writes the centre and count as one dictionary line.
 */
package com.midadex.isimilar.runner;

import com.midadex.isimilar.util.PrimitiveArrayUtil;

/**
 * VWGenerator的一个canopy: 中心及其点数,离中心不到mergeDist的点被它吸收
 */
public class Canopy {
	/**
	 * This is a 128-component zero centre until setCentroid replaces it; the given array is kept,
	 * not copied.
	 */
	double[] centroid = new double[128];
	int points = 0;
	double mergeDist;

	public Canopy(double mergeDist) {
		this.mergeDist = mergeDist;
	}

	public void setCentroid(double[] centroid) {
		this.centroid = centroid;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public boolean absorbCheck(double[] point) {
		return PrimitiveArrayUtil.euclidDistance(centroid, point) < mergeDist;
	}

	// 词典的一行: 逗号分隔的中心分量,最后一列为点数 (SimpDict.text2Dict 的格式)
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (double c : centroid) {
			sb.append(c).append(',');
		}
		return sb.append(points).toString();
	}
}
