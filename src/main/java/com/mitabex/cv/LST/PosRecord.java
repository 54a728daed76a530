/*
 * Holds shiftmax's best match: window position, orientation, orientation offset de, energy.
 */
package com.mitabex.cv.LST;

public class PosRecord {
	public int x;
	public int y;
	public int ori;
	public int de;
	public double energy;
}
