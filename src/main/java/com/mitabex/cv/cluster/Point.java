/*
 * Point stores a coordinate vector of length dim, plus any object attached through attr, and
 * measures Euclidean distance between points. genRandomPoint fills each coordinate with a value in
 * [0, 255) and installs it through setVector, which rejects a null or wrong-length array; the
 * two-argument constructor stores its array without that check.
 */
package com.mitabex.cv.cluster;

public class Point {
	Object attr = null;

	public Object getAttr() {
		return attr;
	}

	public void setAttr(Object attr) {
		this.attr = attr;
	}

	int dim = 0;
	double[] vector = null;
	
	public Point(int dim, double[] vector){
		this.dim = dim;
		this.vector = vector;
	}
	
	public Point(int dim){
		this.dim = dim;
	}
	
	public double[] getVector() {
		return vector;
	}
	
	/**
	 * Iterates over point1's length, so point2 needs at least that many entries; for (0,0) and
	 * (3,4) it gives sqrt(9+16) = 5.
	 */
	public static double L2Dist(double[] point1, double[] point2){
		double sum = 0;
		for (int i = 0; i < point1.length; i++){
			sum += (point1[i] - point2[i]) * (point1[i] - point2[i]);
		}
		return Math.sqrt(sum);
		
	}
	
	/**
	 * Loops up to this point's dim rather than over array lengths, so both vectors need at least
	 * dim entries.
	 */
	public double dist(Point pt){
		double sum = 0;
		final double[] vector2 = pt.getVector();
		
		for (int i = 0; i < dim; i++){
			sum += (vector[i] - vector2[i]) * (vector[i] - vector2[i]);		
		}
		return Math.sqrt(sum);	
	}
	
	/**
	 * Prints each coordinate to two decimals with a trailing comma, so (1, 2.5) becomes
	 * "1.00,2.50,"; with no vector set it returns an empty string.
	 */
	@Override public String toString(){
		String strOutput = new String();
		if (vector != null){
			for (int i = 0; i < dim; i++){
				strOutput += String.format("%.2f", vector[i]);
				strOutput += ",";
			}
		}
		return strOutput;
	}

	public static Point genRandomPoint(int dim){
		Point pt = new Point(dim);
		final double[] vector = new double[dim];
		for (int i = 0; i < dim; i++){
			vector[i] = Math.random() * 255;
		}
		pt.setVector(vector);
		return pt;
	}
	public void setVector(double[] vector) {
		if (vector == null ){
			throw new RuntimeException("vector cannot be null");
		}
		if (vector.length != dim){
			System.out.println("the vector dimension does not match");
			throw new RuntimeException("vector dimension does not match");
		}
		this.vector = vector;
	}
	
}
