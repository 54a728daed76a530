/*
 * Feature map carrying only a texture histogram, scored by PursuitableTextureFea.
 */
package com.mitabex.cv.fpursuit.texture;

import com.mitabex.cv.fpursuit.FeatureMap;

public class TextureFeaMap extends FeatureMap
{
	public double hist[]=null;
}
