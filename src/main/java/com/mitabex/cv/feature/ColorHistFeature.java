/*
 * Accumulates a 125-bin joint RGB histogram. addPix maps each channel to one of five bins of width
 * 51 and counts the pixel in the combined bin. normalizeHist then divides every count by the total
 * so the bins sum to one.
 */
package com.mitabex.cv.feature;

public class ColorHistFeature extends FeatureBase {
	
	
	public static final int RBINS = 5;
	public static final int GBINS = 5;
	public static final int BBINS = 5;
	private double hist[] = new double [RBINS * RBINS * RBINS];
	
	public   void addPix(double r, double g, double b){
		// multiples of 51 fall into the lower bin
		int index_r = (int)Math.floor((r % 51 == 0) ? r/51.0 - 1 : r/51.0);
		
		int index_g = (int)Math.floor((g % 51 == 0) ? g/51.0 - 1 : g/51.0);

		int index_b = (int)Math.floor((b % 51 == 0) ? b/51.0 - 1 : b/51.0);
		
		index_r = Math.max(0, index_r);
		index_g = Math.max(0, index_g);
		index_b = Math.max(0, index_b);
		// The bin index is r*25 + g*5 + b. For pixel (255,100,0), the bins are 4, 1 and 0, so the
		// index is 105. The 0 first maps to -1 and is raised to 0 by the clamp above.
		hist[index_r * RBINS * RBINS + index_g * RBINS + index_b] += 1;
		
	}
	
	public void normalizeHist(){
		double sum = 0;
		for(int i = 0; i < hist.length; ++i)
			sum += hist[i];
		
		for(int i = 0; i < hist.length; ++i)
			hist[i] = hist[i]/sum; 
	}
	
	public double[] getHist(){
		return hist;
	}
	
	@Override
	public String toString()
	{
		String output = new String();
		for(int i = 0; i < hist.length; ++i)
			output += String.format(" %.2f", hist[i]);
		return output;
	}
}
