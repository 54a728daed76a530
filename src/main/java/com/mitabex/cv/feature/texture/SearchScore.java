/*
 * Pairs a distance score with a file name, ordered by ascending score so that sorting puts the
 * closest matches first.
 */
package com.mitabex.cv.feature.texture;

public class SearchScore implements Comparable<SearchScore> {
	double score;
	String fileName;
	double[] feature;
	
	@Override
	public int compareTo(SearchScore o) {
		if (this.score < o.score) {
			return -1;
		}
		
		if (this.score == o.score) {
			return 0;
		}
		
		return 1;
	}
}
