/*
 * A patch feature for HoG histograms; feaType keeps its default 0.
 */
package com.mitabex.cv.fpursuit.bow;

public class HoGFeature extends PatchBasedFeature
{
}
