/*
 * Pairs a boolean category with a value and orders instances by value alone, ignoring category.
 */
package com.mitabex.cv.fpursuit.mapred;

public class SimpleFeature implements Comparable<SimpleFeature>
{
	public boolean category;
	public double value;
	public SimpleFeature(boolean category,double value)
	{
		this.category = category;
		this.value = value;
	}
	public SimpleFeature(){}
	@Override
	public int compareTo(SimpleFeature o) {
		// For example, 2.5 against 1.0 gives 1; a NaN difference fails both tests and gives -1.
		if (this.value - o.value > 0)
			return 1;
		else if (this.value - o.value == 0)
				return 0;
		return -1;
		
	
	}

}
