package com.mitabex.cv.ldl;

import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.utility.DistUtl;

/**
 * a particle of a C4 block: the block's bounds and the centroid of one
 * cluster of its HoGs
 */
public class C4BlockParticle extends BlockParticle {
	protected int bottom;
	protected int right;
	protected int cellHoGLen = 9;

	@Override
	public double score(int topInIm, int leftInIm, short[][] image) {
		double[] hog = HoGOperator.calBlockHoG(top + topInIm, left + leftInIm,
				bottom + topInIm, right + leftInIm, cellHoGLen, image);
		return DistUtl.L2Dist(hog, centroid);
	}
}
