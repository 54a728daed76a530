/*
 * Turns images into colour histograms. The MyImage overload splits the image into 20 by 20 patches
 * with ImSplitter and builds one normalized ColorHistFeature per patch, in the order the splitter
 * returns them. The array overload builds a single histogram over one rectangle. An empty image
 * yields null rather than an empty list.
 */
package com.mitabex.cv.feature;

import com.mitabex.cv.utility.ImSplitter;
import com.mitabex.cv.utility.MyImage;
import com.mitabex.cv.utility.Patch;

import java.util.ArrayList;
import java.util.List;

public class ColorFeaExtractor extends FeatureExtractorBase {
	/**
	 * Bounds are inclusive on all sides and rgb is indexed [channel][row][column], so top=bottom=0
	 * and left=right=1 reads only pixel (0,1).
	 */
	public ColorHistFeature extract(short[][][] rgb, int top, int left, 
			int bottom, int right){
			
			ColorHistFeature fea = new ColorHistFeature();
			
			for(int i = top; i <= bottom; ++i )
				for(int j = left; j <= right; ++j){
					fea.addPix(rgb[0][i][j], rgb[1][i][j], rgb[2][i][j]);
				}
			fea.normalizeHist();
			return fea;
		}

	@Override
	public List<FeatureBase> extract(MyImage im) {
		if(im.isEmpty()){
			System.out.println("the image is empty");
			return null;
		}
		
		ImSplitter splitter = new ImSplitter();
			
		int size = 20;
		List<Patch> patches = splitter.splitImage(im, size, size);
		List<FeatureBase> features = new ArrayList<FeatureBase>();
		for (Patch patch : patches) {
			ColorHistFeature colorHist = new ColorHistFeature();
			double[][][] lattice = patch.getColorLattice();
			for (int i = 0; i < patch.getRows(); i++) {
				for (int j = 0; j < patch.getCols(); j++) {
					// This lattice is indexed [row][column][channel], the reverse of the array
					// overload's layout.
					colorHist.addPix(lattice[i][j][0], lattice[i][j][1], lattice[i][j][2]);
				}
			}
			colorHist.normalizeHist();
			features.add(colorHist);
		}
		return features;
	}

}
