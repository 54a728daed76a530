/*
 * Stores a part's integer x and y offsets from an anchor.
 */
package com.mitabex.cv.partmodel;

public class PartModel {

	int xToAnchor, yToAnchor;
}
