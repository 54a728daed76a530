/*
 * Cuts images into patches or windows and attaches a descriptor to each. The descriptor is either
 * a filter-energy texture histogram, normalized to sum 1, or a HoG vector from `HoGOperator`.
 * Patches carry their pixels, and sometimes the file name, so `testHoGCluster` can cluster the
 * vectors and then report which files ended up together.
 */
package com.mitabex.cv.feature.texture;

import com.mitabex.compression.MeanCompressor;
import com.mitabex.cv.LST.FilteredImages;
import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.cluster.Cluster;
import com.mitabex.cv.cluster.Point;
import com.mitabex.cv.filter.FilterOperator;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class TextureFeaExtractor {
	/**
	 * Downscales to scaledHeight×scaledWidth, then splits into horWins window rows by verWins
	 * window columns. The result concatenates one 32-entry histogram per window, row by row.
	 * Example: 150×150 with 3×3 windows gives 50×50 windows and 288 values.
	 */
	public static double[] gaborTexture(String imageFile, 
			int scaledHeight, 
			int scaledWidth,
			int horWins,
			int verWins) 
			throws IOException
	{
		MyImage image = new MyImage();
		image.loadFromFile(new File(imageFile));
		short[][] im = image.getGrayLattice();
		MeanCompressor comp = new MeanCompressor();
		short[][] im2 = comp.compress(im, scaledHeight, scaledWidth, false, false);
		double[] scales = new double[2];
		scales[0] = 1;
		scales[1] = 2;
		int oris = 16;
		// Integer division drops the remainder: with height 100 and horWins 3, windows are 33 rows
		// high and row 99 is never summed.
		int winHeight = scaledHeight / horWins;
		int winWidth = scaledWidth / verWins;
		FilterOperator operator = new FilterOperator(scales, oris);
		operator.filterImage(im2);
		FilteredImages filtered = operator.getFilteredImages();	
		int rows = scaledHeight;
		int cols = scaledWidth;
		int halfSize = 0;
		double[] fea = new double[horWins*verWins*scales.length*oris];
		int pos = 0;
		for (int patchRow = 0; patchRow < horWins; patchRow++) {
			for (int patchCol = 0; patchCol < verWins; patchCol++) {
				double[] hist = new double[scales.length*oris];
				// `Math.min` keeps each window inside the scaled image.
				for (int i = patchRow*winHeight + halfSize; 
						i <= Math.min(rows-1, patchRow*winHeight+winHeight+halfSize-1); i++) {
					for (int j = patchCol*winWidth+halfSize; 
							j <= Math.min(cols-1, patchCol*winWidth+winWidth+halfSize-1); j++) {
						int index = 0;
						for (int k = 0; k < scales.length; k++) {
							for (int l = 0; l < oris; l++) {
								hist[index] +=  filtered.filteredEnergy[0][k][l][i][j];
								index++;
							}
						}
						
					}
				}
				
				// normalize the texture histogram
				double sum = 0;
				for (int i = 0; i < hist.length; i++) {
					sum += hist[i];
				}
				
				for (int i = 0; i < hist.length; i++) {
					hist[i] /= sum;
				}
				
				for (int i = 0; i < hist.length; i++) {
					fea[pos++] = hist[i];
				}
			}
		}
		
		return fea;	
	}
	
	/**
	 * Uses one scale and 16 orientations. Patch count per side is (size - halfSize)/patchSize, so
	 * 100 rows with halfSize 5 and patchSize 20 give 4 patch rows. Energy is summed over the block
	 * shifted by halfSize.
	 */
	public static ArrayList<Patch> extractPatchesWithTexture(String imageFile, int patchSize) throws IOException {
		ArrayList<Patch> patches = new ArrayList<Patch>();
		MyImage image = new MyImage();
		image.loadFromFile(new File(imageFile));
		short[][] im = image.getGrayLattice();
		double[] scales = new double[1];
		scales[0] = 1;
		int oris = 16;
		
		FilterOperator operator = new FilterOperator(scales, oris);
		operator.filterImage(im);
		FilteredImages filtered = operator.getFilteredImages();	
		
		int rows = image.getRows();
		int cols = image.getCols();
		int halfSize = operator.getHalfSize(0, 0);
		int patchesRow = (rows-halfSize) / patchSize;
		int patchesCol = (cols-halfSize) / patchSize;
		
		for (int patchRow = 0; patchRow < patchesRow; patchRow++) {
			for (int patchCol = 0; patchCol < patchesCol; patchCol++) {
				Patch patch = new Patch(scales.length*oris, patchSize);
				double[] hist = new double[scales.length*oris];
				for (int i = patchRow*patchSize + halfSize; 
						i <= patchRow*patchSize+patchSize+halfSize-1; i++) {
					for (int j = patchCol*patchSize+halfSize; 
							j <= patchCol*patchSize+patchSize+halfSize-1; j++) {
						int index = 0;
						for (int k = 0; k < scales.length; k++) {
							for (int l = 0; l < oris; l++) {
								hist[index] +=  filtered.filteredEnergy[0][k][l][i][j];
								index++;
							}
						}
						
					}
				}
				
				// Pixels are copied from the unshifted block position.
				for (int k = 0; k < patchSize; k++) {
					for (int l = 0; l < patchSize; l++) {
						patch.patch[k][l] = im[patchRow*patchSize+k][patchCol*patchSize+l];
					}
				}
				
				// normalize the texture histogram
				double sum = 0;
				for (int i = 0; i < hist.length; i++) {
					sum += hist[i];
				}
				
				for (int i = 0; i < hist.length; i++) {
					hist[i] /= sum;
				}
				
				patch.setVector(hist);
				patches.add(patch);
			}
		}
		
		return patches;	  		
	}
	
	/**
	 * Downscales the colour image and computes a soft HoG over cellRows×cellCols cells of cellSize
	 * pixels starting at (top, left). The stored pixels are cellSize square, taken from channel 0
	 * of the scaled image.
	 */
	public static Patch extractPatch(String imageFile, 
			int scaledHeight, 
			int scaledWidth,
			int top, int left, 
			int cellRows, int cellCols, int cellSize) 
					throws IOException {
		MyImage image = new MyImage();
		image.loadFromFile(new File(imageFile));
		short[][][] im = image.getColorLattice();
		MeanCompressor comp = new MeanCompressor();
		short[][][] im2 = comp.compress(im, scaledHeight, scaledWidth, false, false);
		double[] hog = HoGOperator.calSoftHoG(top, left, cellSize, cellRows, cellCols, 9, im2);	
		// The declared dimension is 9 orientations × cells × 4.
		Patch patch = new Patch(9*cellRows*cellCols*4,cellSize);
		for (int k = 0; k < cellSize; k++) {
			for (int l = 0; l < cellSize; l++) {
				patch.patch[k][l] = im2[0][top+k][left+l];
			}
		}
		
		patch.setFileName(imageFile);
		patch.setVector(hog);
		return patch;	  		
	}
	
	/**
	 * Grey-level variant: one 9-bin HoG cell spanning (top, left) to (top+cellSize,
	 * left+cellSize).
	 */
	public static Patch extractPatch(String imageFile, 
			int scaledHeight, 
			int scaledWidth,
			int top, int left, int cellSize) throws IOException {
		MyImage image = new MyImage();
		image.loadFromFile(new File(imageFile));
		short[][] im = image.getGrayLattice();
		MeanCompressor comp = new MeanCompressor();
		short[][] im2 = comp.compress(im, scaledHeight, scaledWidth, false, false);
		double[] hog = HoGOperator.calCellHoG(top, left, top+cellSize, left+cellSize, 9, im2);	
		Patch patch = new Patch(9,cellSize);
		for (int k = 0; k < cellSize; k++) {
			for (int l = 0; l < cellSize; l++) {
				patch.patch[k][l] = im2[top+k][left+l];
			}
		}
		
		patch.setFileName(imageFile);
		patch.setVector(hog);
		return patch;	  		
	}
	
	/**
	 * Tiles the image into non-overlapping squares and drops leftover edges, so 105 rows with
	 * patchSize 20 give 5 rows of patches. Each square gets a 9-bin HoG over inclusive bounds.
	 */
	public static ArrayList<Patch> extractPatches(String imageFile, int patchSize) throws IOException {
		ArrayList<Patch> patches = new ArrayList<Patch>();
		MyImage image = new MyImage();
		image.loadFromFile(new File(imageFile));
		short[][] im = image.getGrayLattice();
		int rows = image.getRows();
		int cols = image.getCols();
		int patchesInRow = rows / patchSize;
		int patchesInCol = cols / patchSize;
		for (int i = 0; i < patchesInRow; i++) {
			for (int j = 0; j < patchesInCol; j++) {
				Patch patch = new Patch(9,patchSize);	
				double[] hog = HoGOperator.calCellHoG(i*patchSize, j*patchSize, 
						(i+1)*patchSize-1, (j+1)*patchSize-1, 9, im);
				patch.setVector(hog);
				
				for (int k = 0; k < patchSize; k++) {
					for (int l = 0; l < patchSize; l++) {
						patch.patch[k][l] = im[i*patchSize+k][j*patchSize+l];
					}
				}
				
				patches.add(patch);
			}
		}
		
		return patches;	
	}
	
	/**
	 * Extracts a 3600-value soft HoG from each image: a 150×150 scale, 10×10 cells of 8 pixels at
	 * (5, 5), matching the cluster dimension 9·10·10·4. It then splits the cluster and prints each
	 * sub-cluster's size and member file names.
	 */
	public static void testHoGCluster() throws IOException {
		ArrayList<String> fileNames = new ArrayList<String>();
		DirVistor.listImgFiles("/Volumes/work/Papers/ImageDB/test_car/pos", fileNames);
		Cluster cluster = new Cluster(9*10*10*4);
		int patchSize = 20;
		int len = fileNames.size();
		
		for (int i = 0; i < len; i++) {
			String fileName = fileNames.get(i);
			System.out.println(fileName);
			Patch patch = TextureFeaExtractor.extractPatch(fileName, 150, 150, 5, 5,10,10,8);
			cluster.addPoint(patch);
		}
		
		cluster.splitCluster(5, 0.002);
		ArrayList<Cluster> subClusters = cluster.getSubClusters();	
		for (Cluster subCluster : subClusters) {
			System.out.println(subCluster.getPoints().size());
			ArrayList<Point> pts = subCluster.getPoints();
			subCluster.calCentroid();
			System.out.println("--------------------------");
			double[][] avgPatch = new double[patchSize][patchSize];
			for (Point pt : pts) {
				Patch patch = (Patch)pt;
				System.out.println(patch.fileName);
			}
		}
	}
	
	public static void main(String[] args) throws IOException {
		testHoGCluster();
	}
}
