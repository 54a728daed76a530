/*
 * Holds a vector of Gabor response sums, 8 orientations times 4 scales, and can rescale it so its
 * entries sum to one.
 */
package com.mitabex.cv.feature;

// 方向分成8个，比例分成4个
public class GaborFeature extends FeatureBase {

	
	public static final int ORIENTATIONS = 8;
	public static final int SCALES = 4;
	private double[] hist = new double[ORIENTATIONS * SCALES];

	/**
	 * The array is kept by reference, so normalizeHist later rewrites the caller's array in place.
	 */
	public void setHist(double[] hist) {
		this.hist = hist;
	}
	
	@Override
	public String toString()
	{
		String output = new String();
		for(int i = 0; i < hist.length; ++i)
			output += String.format(" %.2f", hist[i]);
		return output;
	}
	
	public void normalizeHist(){
		double sum = 0;
		for(int i = 0; i < hist.length; ++i)
			sum += hist[i];
		
		// An all-zero vector is left as it is instead of being divided by zero.
		if(sum == 0)
			return;
		
		for(int i = 0; i < hist.length; ++i)
			hist[i] = hist[i]/sum; 
	}


	public double[] getHist(){
		return hist;
	}
	
	
}
