/*
 * Placeholder class for component learning in the part model; holds no code yet.
 */
package com.mitabex.cv.partmodel;

public class ComponentLearner {

}
