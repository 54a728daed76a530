/*
 * Declares a single no-argument method that produces an object model.
 */
package com.mitabex.cv.partmodel;

public interface ObjModelLearner {
	public ObjModel learn();
}
