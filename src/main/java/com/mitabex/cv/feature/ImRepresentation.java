/*
 * ImRepresentation holds only a package-private list of WordFreq entries and has no methods.
 */
package com.mitabex.cv.feature;

import com.mitabex.cv.dict.WordFreq;

import java.util.ArrayList;

public class ImRepresentation {
	
	ArrayList<WordFreq> wordList;
}
