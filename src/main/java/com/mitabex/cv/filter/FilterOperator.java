/*
 * Builds a bank of Gabor filters, one per scale and orientation, and runs it over grayscale images
 * to fill the shared filteredImages store with per-image response maps. Every filtering path reads
 * scales and the filters grid, so the constructor must have received a non-null scales array. Each
 * path allocates the store, records the gray lattice, filters at every scale and orientation, and
 * divides responses by a mean response. It then squashes the first-scale maps through transform.
 * Results are read back through getFilteredImages or the public filteredImages field after the
 * call.
 */
package com.mitabex.cv.filter;

import com.mitabex.cv.LST.Configurations;
import com.mitabex.cv.LST.FilteredImages;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FilterOperator {


	    /**
	     * Output store: the filtering methods write
	     * filteredEnergy[image][scale][orientation][row][col] into it.
	     */
	    public FilteredImages filteredImages = new FilteredImages();

		double[] scales = null;
		int oris = 0;
		/**
		 * Indexed [scaleIndex][oriIndex].
		 */
		public Filter[][] filters = null;

		public FilterOperator(double[] scales, final int oris) {
			// A null scales array leaves both scales and filters null, so every later filtering
			// call throws on first use.
			if (scales == null) {
				System.out.println("Scales are not defined!");
				return;
			}
			this.scales = scales;
			this.oris = oris;
			filters = new Filter[scales.length][oris];
			for (int scale = 0; scale < scales.length; scale++) {
				for (int i = 0; i < oris; i++) {
					// Orientations split 180 degrees evenly using integer division: with 16
					// orientations, index 5 gives 900 / 16 = 56 degrees.
					int ang = i * 180 / oris;
					filters[scale][i] = FilterGenerator.generateGaborFilter(
							scales[scale], ang);
				}
			}
		}

		public Filter[] getFilters(int scaleIndex) {
			return filters[scaleIndex];
		}

		public Filter getFilter(int scaleIndex, int oriIndex) {
			return filters[scaleIndex][oriIndex];
		}

		/**
		 * Divides each pixel's responses at a scale by their sum over orientations, so they add up
		 * to 1. Only pixels inside a border the width of filter [0][0]'s half size are touched,
		 * and a zero sum yields NaN or infinity.
		 */
		public void normalizeOri() {
			double temp = 0;
			for (int imageIndex = 0; imageIndex < filteredImages.getImageNum(); imageIndex++) {

				int sy = filteredImages.getImageRows(imageIndex);
				int sx = filteredImages.getImageCols(imageIndex);
				for (int i = 0; i < scales.length; i++) {
					int h = filters[0][0].harfSize();
					for (int x = h; x < sx - h; x++) {
						for (int y = h; y < sy - h; y++) {
							temp = 0;
							for (int j = 0; j < oris; j++) {
								temp += filteredImages.filteredEnergy[imageIndex][i][j][y][x];
							}
							for (int j = 0; j < oris; j++) {
								filteredImages.filteredEnergy[imageIndex][i][j][y][x] /= temp;
							}

						}
					}
				}
			}
		}

		/**
		 * Image k of the list is stored at index k, and Configurations.IMAGES is set to the list
		 * size first so allocate can size the store for all of them.
		 */
		public void filterImages(ArrayList<String> files) throws IOException {
			Configurations.IMAGES = files.size();
			filteredImages.allocate(Configurations.IMAGES, scales.length, oris);
			int imageIndex = 0;
			for (String fileName : files) {
				MyImage image = new MyImage();
				double total = 0;
				double temp = 0;
				image.loadFromFile(new File(fileName));
				int sx = image.getCols();
				int sy = image.getRows();

				short[][] gray = image.getGrayLattice();
				filteredImages.setUnfilteredImage(imageIndex, gray);
				for (int i = 0; i < scales.length; i++) {
					for (int j = 0; j < oris; j++) {

						// Each map has the image's rows by columns and is filled in place by the
						// filter.
						filteredImages.filteredEnergy[imageIndex][i][j] = new double[image
								.getRows()][image.getCols()];
						filters[i][j].filter(gray,
								filteredImages.filteredEnergy[imageIndex][i][j]);

						int h = filters[i][j].harfSize();
						// Sums only inside the border of width h, where the whole filter fits in
						// the image.
						for (int x = h; x < sx - h; x++) {
							for (int y = h; y < sy - h; y++) {
								temp += filteredImages.filteredEnergy[imageIndex][i][j][y][x];
							}
						}
						// Turns the running sum into a mean by dividing by (sx-2h-1)(sy-2h-1); for
						// a 150 by 150 image with h = 5 that is 139 * 139 = 19321.
						temp /= (sx - 2 * h - 1) * (sy - 2 * h - 1);
						total += temp;
					}
				}
				// total becomes the sum of per-filter means divided by the orientation count, and
				// only the first scale's maps are divided by it below.
				total /= oris;
				for (int x = 0; x < sx; x++) {
					for (int y = 0; y < sy; y++) {
						for (int ind = 0; ind < oris; ind++) {
							filteredImages.filteredEnergy[imageIndex][0][ind][y][x] /= total;
						}
					}
				}
				// transform runs after the division, so the squash acts on the rescaled values.
				transform(imageIndex);
				imageIndex++;
			}
		}

		/**
		 * Walks dir recursively and appends dir + "/" + name for each file whose name contains
		 * .jpg or .png anywhere. File.listFiles returns null for a path that is not a readable
		 * directory, and the loop then throws.
		 */
		public void listFiles(String dir, ArrayList<String> pathNames) {

			File root = new File(dir);
			File[] filesOrDirs = root.listFiles();
			ArrayList<String> results = new ArrayList<String>();
			for (int i = 0; i < filesOrDirs.length; i++) {
				if (filesOrDirs[i].isDirectory()) {
					listFiles(filesOrDirs[i].getAbsolutePath(), pathNames);
				} else if (filesOrDirs[i].getName().contains(".jpg")
						|| filesOrDirs[i].getName().contains(".png")) {
					results.add(filesOrDirs[i].getName());
					String pathName = dir + "/" + filesOrDirs[i].getName();
					pathNames.add(pathName);
				}
			}

		}

		/**
		 * Prints a message and returns 0 instead of throwing when filters was never built.
		 */
		public int getHalfSize(int scaleIndex, int oriIndex) {
			if (filters == null) {
				System.out.println("Filter has not bee created!");
				return 0;
			}
			return filters[scaleIndex][oriIndex].harfSize();
		}

		// Squashes the first-scale responses of all orientations with a scaled sigmoid
		public void transform(final int image) {
			// Row length gives the column count. The formula below equals 6 * tanh(val / 6), which
			// maps any value into (-6, 6): 0 stays 0, and 6 becomes about 4.57.
			int sx = filteredImages.filteredEnergy[image][0][0][0].length;
			int sy = filteredImages.filteredEnergy[image][0][0].length;
			for (int x = 0; x < sx; x++) {
				for (int y = 0; y < sy; y++) {
					for (int ind = 0; ind < oris; ind++) {
						double val = filteredImages.filteredEnergy[image][0][ind][y][x];
						filteredImages.filteredEnergy[image][0][ind][y][x] = 6 * (2 / (1 + Math
								.exp(-2 * val / 6)) - 1);
					}
				}
			}
		}
		
		/**
		 * Works on an in-memory lattice stored at index 0, and unlike the file-based paths it
		 * divides the maps of every scale by total. A null lattice returns without touching the
		 * store, and an empty outer array throws on gray[0].
		 */
		public void filterImage(short[][] gray) {
			if (gray == null) return;
			double temp = 0;
			double total = 0;
			int sx = gray[0].length;
			int sy = gray.length;
			
			filteredImages.allocate( 1, scales.length, oris);
			filteredImages.setUnfilteredImage( 0, gray);
			for (int i = 0; i < scales.length; i++) {
				for (int j = 0; j < oris; j++) {

					filteredImages.filteredEnergy[0][i][j] = new double[gray.length][gray[0].length];
					filters[i][j].filter(gray, filteredImages.filteredEnergy[0][i][j]);

					int h = filters[i][j].harfSize();
					for (int x = h; x < sx - h; x++) {
						for (int y = h; y < sy - h; y++) {
						}
					}
					
					for (int x = h; x < sx - h; x++) {
						for (int y = h; y < sy - h; y++) {

							temp += filteredImages.filteredEnergy[0][i][j][y][x];
						}
					}					
					temp /= (sx - 2 * h - 1) * (sy - 2 * h - 1);
					total += temp;
				}
			}
			total /= oris;
			for (int x = 0; x < sx; x++) {
				for (int y = 0; y < sy; y++) {
					for (int scale = 0; scale<scales.length; scale++){
						for (int ind = 0; ind < oris; ind++) {
							filteredImages.filteredEnergy[0][scale][ind][y][x] /= total;
						}
					}
				}
			}
			
			transform(0);
		}
		
		/**
		 * Runs the same steps for one file at index 0, but only the first scale's maps are divided
		 * by total before transform.
		 */
		public void filterImage(String fileName) throws IOException {
			MyImage image = new MyImage();
			
			double total = 0;
			double temp = 0;
			
			image.loadFromFile(new File(fileName));
			int sx = image.getCols();
			int sy = image.getRows();
			
			short[][] gray = image.getGrayLattice();
			filteredImages.allocate( 1, scales.length, oris);
			filteredImages.setUnfilteredImage( 0, gray);
			for (int i = 0; i < scales.length; i++) {
				for (int j = 0; j < oris; j++) {

					filteredImages.filteredEnergy[0][i][j] = new double[image.getRows()][image.getCols()];
					filters[i][j].filter(gray, filteredImages.filteredEnergy[0][i][j]);

					int h = filters[i][j].harfSize();
					
					for (int x = h; x < sx - h; x++) {
						for (int y = h; y < sy - h; y++) {

							temp += filteredImages.filteredEnergy[0][i][j][y][x];
						}
					}					
					temp /= (sx - 2 * h - 1) * (sy - 2 * h - 1);
					total += temp;
				}
			}
			total /= oris;
			for (int x = 0; x < sx; x++) {
				for (int y = 0; y < sy; y++) {
						for (int ind = 0; ind < oris; ind++) {
							filteredImages.filteredEnergy[0][0][ind][y][x] /= total;
						}
				}
			}
			transform(0);
		}

		/**
		 * Collects image files under pathName with listFiles and processes them as filterImages
		 * does, printing each index as progress.
		 */
		public void filterDir(String pathName) throws IOException {
			ArrayList<String> files = new ArrayList<String>();
			listFiles(pathName, files);

			Configurations.IMAGES = files.size();
			filteredImages.allocate(Configurations.IMAGES, scales.length, oris);
			int imageIndex = 0;
			for (String fileName : files) {
				MyImage image = new MyImage();
				
				double total = 0;
				double temp = 0;
				
				image.loadFromFile(new File(fileName));
				
				int sx = image.getCols();
				int sy = image.getRows();
				
				short[][] gray = image.getGrayLattice();
				filteredImages.setUnfilteredImage(imageIndex, gray);
				System.out.println(imageIndex);
				for (int i = 0; i < scales.length; i++) {
					for (int j = 0; j < oris; j++) {

						filteredImages.filteredEnergy[imageIndex][i][j] = new double[image
								.getRows()][image.getCols()];
						filters[i][j].filter(gray,
								filteredImages.filteredEnergy[imageIndex][i][j]);

						int h = filters[i][j].harfSize();
						for (int x = h; x < sx - h; x++) {
							for (int y = h; y < sy - h; y++) {
								temp += filteredImages.filteredEnergy[imageIndex][i][j][y][x];
							}
						}
						
						temp /= (sx - 2 * h - 1) * (sy - 2 * h - 1);
						total += temp;
					}
				}
				total /= oris;
 				for (int x = 0; x < sx; x++) {
					for (int y = 0; y < sy; y++) {
						for (int ind = 0; ind < oris; ind++) {
							filteredImages.filteredEnergy[imageIndex][0][ind][y][x] /= total;
						}
					}
				}
				transform(imageIndex);
				imageIndex++;
			}
		}

		public FilteredImages getFilteredImages() {
			return filteredImages;
		}

		/**
		 * Demo with one scale of 0.7 and 16 orientations that prints the orientation-5 map of one
		 * image as B(row,col) entries with 1-based indices.
		 */
		public static void main(String[] args) throws IOException {
			double[] scales = new double[1];
			scales[0] = 0.7;
			FilterOperator fOperator = new FilterOperator(scales,
					16);
			fOperator.filterImage("/Users/user/Documents/images/101_150X150/airplanes_1.jpg");
			double[][] feaMap = fOperator.getFilteredImages().filteredEnergy[0][0][5];
			for (int i=0; i<feaMap.length; i++){
				for (int j=0; j<feaMap[0].length; j++){
					System.out.printf("B(%d,%d)=%.2f;", i+1, j+1, feaMap[i][j]);
				}
			}
		}
	
}
