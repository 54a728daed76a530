/*
 * Precomputes, for 16 orientations theta=pi*ind/16 and steps l from -2 to 2, rounded pixel shifts
 * l*2*sin(theta) and l*2*cos(theta).
 */
package com.mitabex.cv.LST;

public class ShiftMap {
	static public int[][] sinsh = new int[16][5];
	static public int[][] cossh = new int[16][5];

	static {
		int N = 16, L = 2, sub = 2;
		
		for( int ind = 0; ind < N; ind++ ) {
			double theta = 3.1415926 * ind / N;
			for( int l = -L; l <= L; l++ ) {
				// Adding 0.5 before floor rounds half up; at ind=0 the cos shifts are -4,-2,0,2,4.
				sinsh[ind][l+L] = (int) Math.floor(l * sub * Math.sin(theta) + 0.5);
				cossh[ind][l+L] = (int) Math.floor(l * sub * Math.cos(theta) + 0.5);
			}
		}
	}
}
