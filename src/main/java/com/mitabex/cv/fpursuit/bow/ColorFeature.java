/*
 * A patch feature tagged as color, with a zeroed histogram of rbins*gbins*bbins entries.
 */
package com.mitabex.cv.fpursuit.bow;

public class ColorFeature extends PatchBasedFeature
{
    public ColorFeature(int rbins,int gbins,int bbins)
    {
        feaType = PATCH_COLOR_FEATURE;
        hist = new double[rbins*gbins*bbins];
   
    }
}
