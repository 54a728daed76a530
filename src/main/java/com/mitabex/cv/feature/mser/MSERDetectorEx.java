/*
 * Runs two MSERDetector instances, built with false and with true, over the same image and
 * concatenates their regions; image content and index-to-point conversion come from the first
 * detector only.
 */
package com.mitabex.cv.feature.mser;

import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;

public class MSERDetectorEx {

	private MSERDetector detector1 = new MSERDetector(false);
	private MSERDetector detector2 = new MSERDetector(true);
	
	public MSERDetectorEx(){
		
	}
	
	public void extract(String URI){
		try {
			detector1.extract(URI);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// An IOException in the first detector is printed and does not stop the second extraction.
		try {
			detector2.extract(URI);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public short[][][] getImageContent(){
		return detector1.getImageContent();
	}
	
	public ArrayList<Region> getMSERRegions(){
		ArrayList<Region> regions = new ArrayList<>();
		regions.addAll( detector1.getMSERRegions() );
		regions.addAll( detector2.getMSERRegions() );
		return regions;
	}
	
	public Point indexToSubs(int index){
		return detector1.indexToSubs(index);
	}
	
}
