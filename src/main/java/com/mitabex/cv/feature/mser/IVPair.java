/*
 * Pairs an int value with an index and orders pairs by ascending value for sorting.
 */
package com.mitabex.cv.feature.mser;

class IVPair implements Comparable<IVPair> {
    public  int value;
    public  int index;

	@Override
	public int compareTo(IVPair o)
	{
		return this.value - o.value;
	}
}
