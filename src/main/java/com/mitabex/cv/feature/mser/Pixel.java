/*
 * Pairs a pixel index with its value, ordered by value ascending.
 */
package com.mitabex.cv.feature.mser;

public class Pixel implements Comparable<Pixel>{

	public int index;
	public int value;
	
	@Override
	public int compareTo(Pixel o){
		return value - o.value;
	}
}
