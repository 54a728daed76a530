/*
 * Holds one histogram array and nothing else.
 */
package com.mitabex.cv.feature.texture;

public class TextureFeature {
	double[] hist = null;
}
