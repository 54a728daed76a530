/*
 * Holds raw short-valued images and, per image and orientation, a grid of doubles with matching x,
 * y and orientation index grids, plus one grid shared across images; allocate must run before the
 * getters that read these grids.
 */
package com.mitabex.cv.LST;

public class MaxPooledImages {
	
	short[][][] unfilteredImages = null;
	double[][][][] maxPooled = null;
	int[][][][] corresX = null;
	int[][][][] corresY = null;
	int[][][][] corresOri = null;
	double[][][] sumPooled = null;
	
	
	public double[][][] getMaxPooled(int at){
		return this.maxPooled[at];
	}
	
	public void allocate(int imgNum, int oriRange, int rows, int cols){
		this.maxPooled = new double[imgNum][oriRange][rows][cols];
		corresX = new int[imgNum][oriRange][rows][cols];
		corresY = new int[imgNum][oriRange][rows][cols];
		corresOri = new int[imgNum][oriRange][rows][cols];
		
		sumPooled = new double[oriRange][rows][cols];		
	}
	
	public short[][] getUnfilteredImage(int at){
		return this.unfilteredImages[at];
	}
	
	public void setUnfilteredImages(short[][][] images){
		this.unfilteredImages = images;
	}
	
	public int getRows(){
		if ( this.maxPooled == null ){
			return 0;
		}else{
			// Reads the first image's first orientation, so allocating with zero images or
			// orientations makes this throw.
			return this.maxPooled[0][0].length;
		}
	}
	
	public int getCols(){
		// Unlike getRows there is no null check, so calling this before allocate throws.
		return this.maxPooled[0][0][0].length;
	}	
	
}
