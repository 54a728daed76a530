package com.mitabex.cv.model;

import com.mitabex.cv.utility.MyImage;

public class ProbModel {
	public double calProb(MyImage im) {
		// calculate the probability of the target class
		return 0;
	}
}
