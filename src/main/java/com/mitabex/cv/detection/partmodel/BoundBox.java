/*
 * Holds a box's four edge coordinates as package-visible integers.
 */
package com.mitabex.cv.detection.partmodel;

public class BoundBox {
	int top;
	int left;
	int bottom;
	int right;
}
