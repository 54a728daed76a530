/*
 * Runs two MSER detectors, one built with false and one with true, over the same file and turns
 * each region they report into a 128-value feature. extract resets a shared failure flag and sets
 * it when either detector throws an IOException; extractImage calls extract first and reads that
 * flag. Image content and index-to-point conversion come from the first detector only.
 */
package com.midadex.isimilar.feature.mser;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.Image;
import com.midadex.isimilar.feature.ExtractorBase;
import com.midadex.isimilar.feature.FeatureType;
import com.midadex.isimilar.feature.ImFeature;

import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MSERExtractor extends ExtractorBase{

	public MSERExtractor() {
		super(400);
	}
	private MSERDetector detector1 = new MSERDetector(false);
	private MSERDetector detector2 = new MSERDetector(true);
	private boolean extractFailed = false;
	
	/**
	 * extract the stable regions in this image with both detectors
	 */
	public void extract(String URI){
		
		// Reset first so a failure from an earlier call does not affect this one; a failure in the
		// first detector still lets the second run.
		extractFailed = false;
		try {
			detector1.extract(URI);
		} catch (IOException e) {
			extractFailed = true;
			e.printStackTrace();
		}
		try {
			detector2.extract(URI);
		} catch (IOException e) {
			extractFailed = true;
			e.printStackTrace();
		}
	}
	
	public double[][][] getImageContent(){
		return this.detector1.getImageContent();
	}
	
	public ArrayList<Region> getMSERRegions(){
		ArrayList<Region> regions = new ArrayList<Region>();
		// Regions of the first detector come before those of the second.
		regions.addAll(detector1.getMSERRegions());
		regions.addAll(detector2.getMSERRegions());
		return regions;
	}
	
	public Point indexToSubs(int index){
		return this.detector1.indexToSubs(index);
	}

	@Override
	protected List<ImFeature> extractImage(Image image, String fileName) {
		this.extract(fileName);
		// If either detector failed, no features are returned, even when the other succeeded.
		if (extractFailed)
			return new ArrayList<ImFeature>();
		ArrayList<Region> regions = this.getMSERRegions();
		ArrayList<ImFeature> features = new ArrayList<ImFeature>(regions.size());
		for(Region region : regions) {
			double[] desc = new double[128];
			// Each region's siftFeat must hold at least 128 values; each is scaled by 255, so 0.5
			// becomes 127.5.
			for(int i = 0; i < 128; i++)
				desc[i] = region.siftFeat[i] * 255;
			features.add(new ImMserFeature(desc));
		}
		return features;
	}

	@Override
	public FeatureType getFeatureType() {
		return ImMserFeature.TYPE;
	}

	@Override
	public void init(Config conf) {
		//empty
	}
	
	public static void main(String[] args) {
		MSERExtractor extractor = new MSERExtractor();
		// Runs the same extraction 50 times, printing the feature count each time.
		for(int i = 0; i < 50; i++) {
			List<ImFeature> features = extractor.extractImage(null, "/Users/imageuser/Desktop/books/b43-0.jpg");
			System.out.println(features.size());
		}
	}
}
