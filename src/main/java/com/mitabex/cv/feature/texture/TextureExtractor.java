/*
 * Computes whole-image or region descriptors and uses them for a simple image search. The texture
 * feature filters the grey image at 2 scales and 16 orientations, sums the filter energy over a
 * region's interior, and divides by the total so the 32 entries sum to 1. `main` scores every
 * image in a directory by L2 distance to a query and prints them sorted.
 */
package com.mitabex.cv.feature.texture;

import com.mitabex.cv.LST.FilteredImages;
import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.filter.FilterOperator;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.DistUtl;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class TextureExtractor {
	/**
	 * Returns a single 9-bin HoG cell over the full image.
	 */
	public static double[] getHoGFea(String fileName) throws IOException {
		MyImage image = new MyImage();
		image.loadFromFile(new File(fileName));
		int top = 0;
		int left = 0;
		int bottom = image.getRows() - 1;
		int right = image.getCols() - 1;
		short[][] im = image.getGrayLattice();	
		return HoGOperator.calCellHoG(top, left, bottom, right, 9, im);
	}
	
	public static double[] getTextureFea(String fileName) throws IOException {
		MyImage image = new MyImage();
		image.loadFromFile(new File(fileName));
		int top = 0;
		int left = 0;
		int bottom = image.getRows() - 1;
		int right = image.getCols() - 1;
		short[][] im = image.getGrayLattice();	
		return getTextureFea(im, top, left, bottom, right);
	}
	
	public static double[] getTextureFea(String fileName, int top, int left, int bottom, int right) throws IOException {
		MyImage image = new MyImage();
		image.loadFromFile(new File(fileName));
		short[][] im = image.getGrayLattice();	
		return getTextureFea(im, top, left, bottom, right);	
	}
	
	public static double[] getTextureFea(short[][] im, int top, int left, int bottom, int right) {
		double[] scales = new double[2];
		scales[0] = 1;
		scales[1] = 2;
		int oris = 16;
		FilterOperator operator = new FilterOperator(scales, oris);
		operator.filterImage(im);
		FilteredImages filtered = operator.getFilteredImages();	
		// Margin kept between the summed pixels and the region edges; with top 0, bottom 99 and
		// halfSize 5, rows 5 to 93 are summed.
		int halfSize = operator.getHalfSize(1, 0);
		for (int row = top; row <= bottom; row ++) {
			
		}
		double[] hist = new double[scales.length*oris];
		for (int i = top + halfSize; i <= bottom - halfSize - 1; i++) {
			for (int j = left+halfSize; j <= right-halfSize-1; j++) {
				int index = 0;
				for (int k = 0; k < scales.length; k++) {
					for (int l = 0; l < oris; l++) {
						// Entries are scale-major, so scale k and orientation l sit at k·16 + l.
						hist[index] +=  filtered.filteredEnergy[0][k][l][i][j];
						index++;
					}
				}
			}
		}
		
		double sum = 0;
		for (int i = 0; i < hist.length; i++) {
			sum += hist[i];
		}
		
		for (int i = 0; i < hist.length; i++) {
			hist[i] /= sum;
		}
			
		return hist;
	}
	
	public static void main(String[] args) throws IOException {	
		ArrayList<SearchScore> results = new ArrayList<SearchScore>();
		ArrayList<String> fileNames = new ArrayList<String>();
		
		DirVistor.listImgFiles("/Users/someuser/fashion/texture/combined", fileNames);
		
		// Runs a single query pass.
		for(int j = 0; j < 1; j++) {
			String queryImage =  "/Users/someuser/fashion/texture/combined/a25.jpg";
			double[] hog0 = getTextureFea(queryImage);
			System.out.printf("\nQuery image:%s", queryImage);
			for (int i = 0; i < fileNames.size(); i++) {
				double[] hog = getTextureFea(fileNames.get(i));
				double dist = DistUtl.L2Dist(hog0, hog);	
				
				SearchScore score = new SearchScore();
				score.fileName = fileNames.get(i);
				score.score = dist;

				results.add(score);
			}
			
			// Ascending order from `SearchScore`, so the smallest distances print first.
			Collections.sort(results);
			for (int i = 0; i < results.size(); i++) {
				SearchScore score = results.get(i);
				System.out.printf("\nscore:%.4f,%s", score.score, score.fileName);
			}
		}	
	}
}
