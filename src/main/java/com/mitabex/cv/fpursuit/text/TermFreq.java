/*
 * Pairs a term with a count; instances sort ascending by count alone, so equal counts compare
 * equal whatever the term.
 */
package com.mitabex.cv.fpursuit.text;

/**
 *  <term,freq>
 * */
public class TermFreq implements Comparable<TermFreq>{
	String term;
	int freq;

	@Override
	public int compareTo(TermFreq arg0) {
		if(this.freq > arg0.freq){
			return 1;
		}else if(this.freq < arg0.freq){
			return -1;
		}else{
			return 0;
		}
	}
}
