/*
 * A visual word holding a texture histogram and a frequency count. setWord stores the given array
 * reference, not a copy.
 */
package com.mitabex.cv.dict;

public class TextureWord extends VisWord {
	double[] hist;
	int freq;

	public TextureWord() {
		this.hist = null;
		this.freq = 0;
	}

	public void setWord(double[] hist, int freq) {
		this.hist = hist;
		this.freq = freq;
	}

	public double[] getWord() {
		return this.hist;
	}

	public int getFreq() {
		return this.freq;
	}

}
