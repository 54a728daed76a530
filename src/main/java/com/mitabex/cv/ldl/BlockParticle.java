/*
 * Pairs a cell-grid block position with a centroid vector. score computes the soft HoG of that
 * block at an offset in an image and returns its L2 distance to the centroid, so smaller scores
 * mean closer to the centroid. The centroid is null until setCenroid is called, so it has to be
 * set before any scoring.
 */
package com.mitabex.cv.ldl;

import com.mitabex.compression.MeanCompressor;
import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.utility.DistUtl;

public class BlockParticle {
	protected int blockID;
	protected int particleID;
	protected int clusterSize;
	
	protected int top;
	protected int left;
	protected int cellSize;
	protected int cellRows;
	protected int cellCols;
	
	/**
	 * The reference vector that score measures distance to; setCenroid stores the given array
	 * itself, not a copy.
	 */
	protected double[] centroid;
	
	
	public BlockParticle(){
		centroid = null;
	}
	public int getBlockID() {
		return blockID;
	}
	public void setBlockID(int blockID) {
		this.blockID = blockID;
	}
	public int getParticleID() {
		return particleID;
	}
	public void setParticleID(int particleID) {
		this.particleID = particleID;
	}
	public int getClusterSize() {
		return clusterSize;
	}
	public void setClusterSize(int clusterSize) {
		this.clusterSize = clusterSize;
	}
	public int getTop() {
		return top;
	}
	public void setTop(int top) {
		this.top = top;
	}
	public int getLeft() {
		return left;
	}
	public void setLeft(int left) {
		this.left = left;
	}
	public int getCellSize() {
		return cellSize;
	}
	public void setCellSize(int cellSize) {
		this.cellSize = cellSize;
	}
	public int getCellRows() {
		return cellRows;
	}
	public void setCellRows(int cellRows) {
		this.cellRows = cellRows;
	}
	public int getCellCols() {
		return cellCols;
	}
	public void setCellCols(int cellCols) {
		this.cellCols = cellCols;
	}
	public double[] getCenroid() {
		return centroid;
	}
	public void setCenroid(double[] cenroid) {
		this.centroid = cenroid;
	}
	
	/**
	 * This overload takes a two-dimensional image. The stored position is shifted by topInIm and
	 * leftInIm, so the same particle can be evaluated at any placement; for example, top 9 with
	 * offset 20 starts the block at row 29.
	 */
	public double score(int topInIm, int leftInIm, short[][] image){
		//calculate the HoG feature
		double[] hog = HoGOperator.calSoftHoG(
				top + topInIm, left + leftInIm,
				cellSize, cellRows, cellCols, 
				9, image);
		//calculate the L2 distance with the centroid
		double dist = DistUtl.L2Dist(hog, centroid);
		return dist;
	}
	
	/**
	 * This overload takes a three-dimensional image array and otherwise scores exactly like the
	 * two-dimensional one.
	 */
	public double score(int topInIm, int leftInIm, short[][][] image){
		//calculate the HoG feature
		double[] hog = HoGOperator.calSoftHoG(
				top + topInIm, left + leftInIm,
				cellSize, cellRows, cellCols, 
				9, image);
		//calculate the L2 distance with the centroid
		double dist = DistUtl.L2Dist(hog, centroid);
		return dist;
	}
	
	/**
	 * Shrinks the image to scaledHeight by scaledWidth with a new MeanCompressor on every call
	 * before computing the HoG, so the block coordinates and offsets refer to the scaled image
	 * rather than the input.
	 */
	public double score(int topInIm, int leftInIm, 
			short[][][] image, int scaledHeight, int scaledWidth){
		//compress the image
		MeanCompressor comp = new MeanCompressor();
		short[][][] im2 = comp.compress(image, scaledHeight, scaledWidth, false, false);
		
		//calculate the HoG feature
		double[] hog = HoGOperator.calSoftHoG(
				top + topInIm, left + leftInIm,
				cellSize, cellRows, cellCols, 
				9, im2);
		//calculate the L2 distance with the centroid
		double dist = DistUtl.L2Dist(hog, centroid);
		return dist;
		
	}
}
