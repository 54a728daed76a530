/*
 * Plain pair of a word ID and its frequency count.
 */
package com.mitabex.cv.dict;

public class WordFreq {
    public int wordID;
    public int freq;

    public WordFreq() {
        super();
    }

}
