/*
 * A rows × cols grid of output values, with same-sized partialDiff and diffOfSigmoid grids and a
 * list of affected maps. The no-argument constructor leaves the grids unallocated until create is
 * called; getCols reads the first row, so it needs create and at least one row first.
 */
package com.mitabex.cv.cnn;

import java.util.ArrayList;

public class CNNFeatureMap {
	double[][] outputValues;
	double[][] partialDiff;
	double[][] diffOfSigmoid;
	ArrayList<CNNFeatureMap> affectedFeaMaps;
	public CNNFeatureMap (){
		affectedFeaMaps = new ArrayList<CNNFeatureMap>();
	}
	public void create(int rows, int cols) {
		outputValues = new double[rows][cols];
		partialDiff = new double[rows][cols];
		diffOfSigmoid = new double[rows][cols];
	}

	public CNNFeatureMap(int rows, int cols) {
		outputValues = new double[rows][cols];
		partialDiff = new double[rows][cols];
		diffOfSigmoid = new double[rows][cols];
		affectedFeaMaps = new ArrayList<CNNFeatureMap>();
	}

	/**
	 * Before create, getRows returns 0, so this loop does nothing and never reaches getCols.
	 */
	public void clearPartialDiff() {
		for (int i = 0; i < getRows(); i++) {
			for (int j = 0; j < getCols(); j++) {
				partialDiff[i][j] = 0;
			}
		}
	}

	public int getRows() {
		if (outputValues == null) {
			System.out.println("feature map has not been created!");
			return 0;
		}
		return outputValues.length;
	}

	public int getCols() {
		return outputValues[0].length;
	}

}
