/*
 * Holds one document ID with a term's count in that document.
 */
package com.mitabex.cv.fpursuit.text;

/**
 * <term,<docID,freq>>
 * */
public class DocFreq {
	int docID;
	int freq;
}
