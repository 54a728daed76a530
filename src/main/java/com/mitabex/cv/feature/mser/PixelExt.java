/*
 * Pixel record carrying index, value, a linked ExtremeRegion and two flags.
 */
package com.mitabex.cv.feature.mser;

public class PixelExt {
	
	boolean processed = false;
	public int index;
	public int value;
	public ExtremeRegion region;
	public boolean boundaryMark=false;
}
