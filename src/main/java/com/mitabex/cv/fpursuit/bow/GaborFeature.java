/*
 * A patch feature tagged as Gabor, holding scales*oris zeroed entries.
 */
package com.mitabex.cv.fpursuit.bow;

public class GaborFeature extends PatchBasedFeature
{
	public GaborFeature(int scales, int oris)
	{
		feaType = PATCH_GABOR_FEATURE;
		hist = new double[scales*oris];
	}
}
