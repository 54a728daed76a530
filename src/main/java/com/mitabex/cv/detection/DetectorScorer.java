/*
 * Keeps the loaded image and a list of records between calls. loadImage must come before score.
 * score appends one line per window in the form top,left,bottom,right,score, and printRecords
 * prints the list.
 */
package com.mitabex.cv.detection;

import java.util.ArrayList;

/**
 * Slides a scan window over an image and keeps the score of each position.
 */
public class DetectorScorer {
	ScanWindowScorer scorer;
	int bboxHeight = 160;
	int bboxWidth = 96;
	int scanStep = 8;
	short[][][] image = null;
	ArrayList<String> records = new ArrayList<String>();

	public DetectorScorer(ScanWindowScorer scorer) {
		this.scorer = scorer;
	}

	public void loadImage(short[][][] image) {
		this.image = image;
		records.clear();
	}

	public void score() {
		// Rows are taken from image[0].length and columns from image[0][0].length, and windows
		// that would overhang an edge are skipped. For example, a 100-row image fits no 160-row
		// window and adds no records.
		for (int top = 0; top + bboxHeight <= image[0].length; top += scanStep) {
			for (int left = 0; left + bboxWidth <= image[0][0].length; left += scanStep) {
				int bottom = top + bboxHeight - 1;
				int right = left + bboxWidth - 1;
				double score = scorer.score(image, top, left, bottom, right);
				records.add(String.format("%d,%d,%d,%d,%.4f", top, left, bottom, right, score));
			}
		}
	}

	public void printRecords() {
		for (String record : records) {
			System.out.println(record);
		}
	}
}
