/*
 * Declares an empty class with no fields or methods.
 */
package com.mitabex.cv.feature.texture;

public class HybridFeature {
}
