/*
 * FeatureBase is an empty class that the histogram feature types extend.
 */
package com.mitabex.cv.feature;

public class FeatureBase {

}
