/*
 * Interface that declares no methods.
 */
package com.mitabex.cv.classification;

public interface ManifoldLearner {
}
