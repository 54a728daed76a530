/*
 * Declares an empty public class that has no fields, constructors or methods of its own.
 */
package com.mitabex.cv.LST;

public class DetectorLearner {
}
