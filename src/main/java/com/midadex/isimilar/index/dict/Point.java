/*
 * Fixed-dimension point in double coordinates, with Euclidean distance, a text form and random
 * generation. setVector requires a non-null vector with exactly dim entries and throws the
 * unchecked DictTreeException otherwise. The two-argument constructor stores its array without
 * that check.
 */
package com.midadex.isimilar.index.dict;

class Point {
	int dim = 0;
	double[] vector = null;
	
	public Point(int dim, double[] vector)
	{
		this.dim = dim;
		this.vector = vector;
		
		return;
	}
	
	public Point(int dim)
	{
		this.dim = dim;
	}
	
	public double[] getVector()
	{
		return this.vector;
	}
	
	/**
	 * Sums over point1.length, so point2 must be at least as long.
	 */
	static double L2Dist(double[] point1, double[] point2)
	{
		double sum = 0;
		for ( int i=0; i < point1.length; i++ )
			sum += (point1[i]-point2[i]) * (point1[i]-point2[i]);
		return Math.sqrt(sum);
	}
	
	/**
	 * Uses this point's dim, not the other point's, as the number of coordinates compared.
	 */
	public double dist(Point pt)
	{
		double sum = 0;
		
		double[] vector2 = pt.getVector();
		for ( int i = 0; i < dim; i++ )
			sum += ( vector[i] - vector2[i] ) * ( vector[i] - vector2[i]);
		
		return Math.sqrt(sum);
	}
	
	/**
	 * Each coordinate is printed with two decimals and a trailing comma: {1.234, 2} with dim 2
	 * gives "1.23,2.00,", and a missing vector gives "".
	 */
	public String toString()
	{
		String strOutput = new String();
		if ( vector != null ) {
			for ( int i = 0; i < dim; i++ )
			{
				strOutput += String.format("%.2f", vector[i]);
				strOutput += ",";
			}					
			return strOutput;
		}
		else
			return strOutput;
	}
	
	/**
	 * Each coordinate is uniform in [0, 255).
	 */
	static public Point genRandomPoint(int dim)
	{
		Point pt = new Point(dim);
		
		double[] vector = new double[dim];
		for (int i = 0; i < dim; i ++)
			vector[i] = Math.random() * 255;
		
		pt.setVector(vector);
		
		return pt;
	}
	
	public void setVector(double[] vector)
	{
		if ( vector == null )
		{
			throw new DictTreeException("vector cannot be null");
		}
		if ( vector.length != dim )
		{
			System.out.println("the vector dimension does not match");
			throw new DictTreeException("vector dimension does not match");
		}
		this.vector = vector;
	}
}
