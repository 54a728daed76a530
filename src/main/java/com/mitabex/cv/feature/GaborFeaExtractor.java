/*
 * Builds texture features from a bank of 32 Gabor filters created once in the constructor. extract
 * convolves the gray lattice with every filter into a full-size response plane. Then, for each
 * whole 20 by 20 patch, it sums each plane over the patch, giving a 32-value vector that is
 * normalized into a GaborFeature. Features come out in row-major patch order.
 */
package com.mitabex.cv.feature;

import com.mitabex.cv.filter.Filter;
import com.mitabex.cv.filter.FilterGenerator;
import com.mitabex.cv.utility.MyImage;

import java.util.ArrayList;
import java.util.List;

public class GaborFeaExtractor extends FeatureExtractorBase {
	
	List<Filter> filters = new ArrayList<Filter>(); 
	public GaborFeaExtractor(){
		//prebuilt the filter
		for (int i = 0; i < GaborFeature.ORIENTATIONS; ++i)
			for (int j = 0; j < GaborFeature.SCALES; ++j){
				 // Orientation i maps to i/8 of a full turn and scale j to sqrt(2)^(j+1), so
				 // scales run 1.41, 2, 2.83 and 4. Filters are stored at index i*SCALES + j.
				 Filter filter = 
						 FilterGenerator.createGaborFilter(2, (double)i / GaborFeature.ORIENTATIONS * 2 * Math.PI,
												Math.pow(Math.sqrt(2), j + 1), 0.0 , (double)1.0);
				 
				 System.out.println("----------------");
				 
				filter.print();
				filters.add(filter);
			}
	}
	
	@Override
	public List<FeatureBase> extract(MyImage im) {
		if(im.isEmpty()){
			System.out.println("the image is empty");
			return null;
		}
		
		int size = 20;
		
		double responses[][][] = new double[GaborFeature.ORIENTATIONS * GaborFeature.SCALES][im.getRows()][im.getCols()];
		List<FeatureBase> features = new ArrayList<FeatureBase>();
		// Integer division drops partial patches: a 45-row image gives two patch rows, and its
		// last 5 rows are never summed.
		int numRows = im.getRows()/ size;
		int numCols = im.getCols() / size;
		
		for(int i = 0; i < filters.size(); ++i){
			Filter filter = filters.get(i);
			filter.filter(im.getGrayLattice(), responses[i]);
		}
				

		// sum each filter's response over every size x size patch
		for(int i = 0; i < numRows; ++i)
			for(int j = 0; j < numCols; ++j){
				GaborFeature feature = new GaborFeature();
				double histGabor [] = new double [GaborFeature.ORIENTATIONS * GaborFeature.SCALES];
				
				for(int m = 0; m < filters.size(); ++m){
					double sum = 0;
					for(int k = 0; k < size; ++k)
						for(int l = 0; l < size; ++l){
							sum += responses[m][k + i * size][l + j * size];
						}
					histGabor[m] = sum;
				}
				feature.setHist(histGabor);
				feature.normalizeHist();
				features.add(feature);
			}
		
		return features;
		
	}

}
