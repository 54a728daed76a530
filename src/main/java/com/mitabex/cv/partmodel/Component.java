/*
 * Holds a list of part models and a score method that returns 0.
 */
package com.mitabex.cv.partmodel;

import java.util.ArrayList;

public class Component {
	ArrayList<PartModel> parts = new ArrayList<PartModel>();

	public double score() {
		// calculate the conditional probability
		return 0;
	}
}
