package com.mitabex.cv.detection;

/**
 * Scores a scan window of an image.
 */
public interface ScanWindowScorer {
	public double score(short[][][] image, int top, int left, int bottom, int right);
}
