/*
 * Fits a ParamEstimator on random positive samples in [5,6) and reference samples in [2,3) with
 * unit weights, then calls estimate repeatedly.
 */
package com.mitabex.cv.fpursuit;

public class PerformTester {
	public static void main(String[] args){
		// test with array
		double[] posData = new double[2000];
		double[] negData = new double[20000];
		double[] weights = new double[20000];
		for (int i=0; i<posData.length; i++){
			posData[i] = 5+Math.random();
		}
		for (int i=0; i<negData.length; i++){
			negData[i] = 2+Math.random();
			weights[i] = 1;
		}
		ParamEstimator esti = new ParamEstimator();
		esti.posData = posData;
		esti.refData = negData;
		esti.weights = weights; 
		esti.paramEstimate();
		// Each call uses the same input value 3, and every result is discarded.
		for (int i=0; i<200000; i++){

			esti.estimate(3);
		}
		
		
	}
}
