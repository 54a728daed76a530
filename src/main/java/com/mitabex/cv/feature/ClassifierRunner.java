/*
 * ClassifierRunner is declared as an empty public class with no fields or methods.
 */
package com.mitabex.cv.feature;

public class ClassifierRunner {

}
