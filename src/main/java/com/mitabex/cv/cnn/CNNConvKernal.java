/*
 * One convolution kernel spanning depth input maps: a filter of depth × (2·halfHeight+1) ×
 * (2·halfWidth+1) weights plus one bias. The constructor draws each weight from (-1, 1] and the
 * bias from [0, 1). Nothing here allocates filterPartials or biasPartial, so their getters return
 * null until those fields are set.
 */
package com.mitabex.cv.cnn;

public class CNNConvKernal {
	int halfHeight;// for a d * d filter, the half height equals (d - 1)/2, like
					// a 5 * 5 filter, halfHeight is 2
	int halfWidth;
	double[][][] filter;
	double[][][][] filterPartials;
	double[] biasPartial;
	double bias;

	/**
	 * Counts every weight plus the single bias; depth 3 with both half sizes 1 gives 3·3·3 + 1 =
	 * 28.
	 */
	public int getParamCount() {
		return filter.length * filter[0].length * filter[0][0].length + 1;
	}

	public double getBias() {
		return bias;
	}

	public double[][][] getFilter() {
		return filter;
	}

	public double[][][][] getFilterPartials() {
		return filterPartials;
	}

	public double[] getBiasPartials() {
		return biasPartial;
	}

	public CNNConvKernal(int halfHeight, int halfWidth, int depth) {
		this.halfHeight = halfHeight;
		this.halfWidth = halfWidth;
		filter = new double[depth][halfHeight * 2 + 1][halfWidth * 2 + 1];
		for (int i = 0; i < filter.length; i++) {
			for (int j = 0; j < filter[0].length; j++) {
				for (int k = 0; k < filter[0][0].length; k++) {
					filter[i][j][k] = 1 - 2 * Math.random();
				}
			}
		}
		bias = Math.random();

	}

	public int getHalfHeight() {
		return halfHeight;
	}

	public int getHalfWidth() {
		return halfWidth;
	}

	public int getDepth() {
		return filter.length;
	}

	public void setBias(double bias) {
		this.bias = bias;
	}
}
