/*
 * ProbModel whose calProbability returns 0 for every input.
 */
package com.mitabex.cv.classification;

public class ProbModelManifold implements ProbModel {
	
	@Override
	public double calProbability(ImRepresentation im)
	{
		return 0;
	}
}
