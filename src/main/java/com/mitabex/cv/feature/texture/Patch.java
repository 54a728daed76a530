/*
 * Extends `Point` with an optional source file name and a square block of grey pixels kept beside
 * the point's feature vector.
 */
package com.mitabex.cv.feature.texture;

import com.mitabex.cv.cluster.Point;

public class Patch extends Point{	
	String fileName = null;
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Sized size×size by the constructor and filled by the extractor methods.
	 */
	short[][] patch;
	public Patch(int feaDim, int size) {
		super(feaDim);
		patch = new short[size][size];
	}
}
