/*
 * Empty type with no members, returned by FeatureMapper and scored by Pursuitable.
 */
package com.mitabex.cv.fpursuit;

public class FeatureMap {
}
