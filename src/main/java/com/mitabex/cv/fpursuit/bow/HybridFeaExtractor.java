/*
 * Turns an image lattice, indexed as [channel][row][col], into lists of per-patch features for the
 * dictionary builders. HoG features come from a grid of cell-aligned windows, color features from
 * RGB histograms over the whole image or over square patches, and Gabor features from filter
 * energy summed per orientation over square patches. Color and Gabor histograms are normalized to
 * sum to 1 unless every bin is zero, and each list holds one feature per patch in row-major patch
 * order.
 */
package com.mitabex.cv.fpursuit.bow;

import com.mitabex.cv.LST.FilteredImages;
import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.filter.FilterOperator;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class HybridFeaExtractor {

	/**
	 * Windows start one cell in from the top and left and step by cellSize; for 64 rows and
	 * cellSize 8, patchesRow = (64 - 16) / 8 = 6 and the loop gives tops 8, 16, 24, 32 and 40.
	 */
	public ArrayList<PatchBasedFeature> extractHoGFeas(short[][][] image, int cellSize, int cellRows, int cellCols,
			int hogLen) {
		ArrayList<PatchBasedFeature> feas = new ArrayList<>();

		int rows = image[0].length;
		int cols = image[0][0].length;

		int patchesRow = (rows - cellSize * 2) / cellSize;
		int patchesCol = (cols - cellSize * 2) / cellSize;
		for (int patchRow = 1; patchRow < patchesRow; patchRow++) {
			for (int patchCol = 1; patchCol < patchesCol; patchCol++) {
				int top = patchRow * cellSize;
				int left = patchCol * cellSize;
				double hog[] = HoGOperator.calSoftHoG(top, left, cellSize, cellRows, cellCols, hogLen, image);
				HoGFeature hogFea = new HoGFeature();
				hogFea.hist = hog;

				feas.add(hogFea);
			}
		}
		return feas;
	}

	public ArrayList<PatchBasedFeature> extractColorFea(short[][][] image, int rbins, int gbins, int bbins) {
		ArrayList<PatchBasedFeature> colorFeas = new ArrayList<>();
		int rows = image[0].length;
		int cols = image[0][0].length;
		int halfSize = 0;
		// the whole image is treated as a single patch
		int patchesRow = 1;
		int patchesCol = 1;
		int patchSizeRow = rows;
		int patchSizeCol = cols;
		for (int patchRow = 0; patchRow < patchesRow; patchRow++) {
			for (int patchCol = 0; patchCol < patchesCol; patchCol++) {
				ColorFeature colorFea = new ColorFeature(rbins, gbins, bbins);
				double[] hist = new double[rbins * gbins * bbins];
				int tempBins[][][] = new int[rbins][gbins][bbins];
				for (int i = patchRow * patchSizeRow + halfSize; i <= patchRow * patchSizeRow + patchSizeRow + halfSize
						- 1; i++) {
					for (int j = patchCol * patchSizeCol + halfSize; j <= patchCol * patchSizeCol + patchSizeCol
							+ halfSize - 1; j++) {
						int index = 0;
						double r = image[0][i][j];
						double g = image[1][i][j];
						double b = image[2][i][j];
						double rbin = 255.0 / rbins;
						double gbin = 255.0 / gbins;
						double bbin = 255.0 / bbins;

						// Shifting by 1 before dividing by the bin width keeps 255 in the top bin:
						// with 5 bins the width is 51, so 255 gives 254 / 51 = 4.98, cast to 4,
						// while 0 gives -0.02, cast toward zero to 0.
						int rbinIndex = (int) ((r - 1) / rbin);
						int gbinIndex = (int) ((g - 1.0) / gbin);
						int bbinIndex = (int) ((b - 1.0) / bbin);
						tempBins[rbinIndex][gbinIndex][bbinIndex]++;
					}
				}

				// Bins are flattened red-major, so cell [i][j][k] lands at i*gbins*bbins + j*bbins
				// + k; with 5 bins, [1][2][3] goes to 38.
				int pos = 0;
				for (int i = 0; i < rbins; i++) {
					for (int j = 0; j < gbins; j++) {
						for (int k = 0; k < bbins; k++) {
							hist[pos++] = tempBins[i][j][k];
						}
					}
				}

				double sum = 0;
				for (int i = 0; i < hist.length; i++)
					sum += hist[i];
				// When no pixels are counted, every bin stays at zero, and skipping the division
				// keeps NaN out of the entries.
				if (sum != 0) {
					for (int i = 0; i < hist.length; i++)
						hist[i] /= sum;
				}

				colorFea.setHist(hist);
				colorFeas.add(colorFea);
			}
		}
		return colorFeas;
	}

	/**
	 * Patches are non-overlapping patchSize squares starting at the top-left corner, and pixels
	 * past the last whole patch are skipped; for example, 128 rows with patchSize 30 give 4 patch
	 * rows covering rows 0 to 119.
	 */
	public ArrayList<PatchBasedFeature> extractColorFeas(short[][][] image, int patchSize, int rbins, int gbins,
			int bbins) {
		ArrayList<PatchBasedFeature> colorFeas = new ArrayList<>();
		int rows = image[0].length;
		int cols = image[0][0].length;
		int halfSize = 0;
		int patchesRow = (rows - halfSize) / patchSize;
		int patchesCol = (cols - halfSize) / patchSize;
		for (int patchRow = 0; patchRow < patchesRow; patchRow++) {
			for (int patchCol = 0; patchCol < patchesCol; patchCol++) {
				ColorFeature colorFea = new ColorFeature(rbins, gbins, bbins);
				double[] hist = new double[rbins * gbins * bbins];
				int tempBins[][][] = new int[rbins][gbins][bbins];
				for (int i = patchRow * patchSize + halfSize; i <= patchRow * patchSize + patchSize + halfSize
						- 1; i++) {
					for (int j = patchCol * patchSize + halfSize; j <= patchCol * patchSize + patchSize + halfSize
							- 1; j++) {
						int index = 0;
						double r = image[0][i][j];
						double g = image[1][i][j];
						double b = image[2][i][j];
						double rbin = 255.0 / rbins;
						double gbin = 255.0 / gbins;
						double bbin = 255.0 / bbins;

						// This uses the same binning as extractColorFea: a value of 200 with 5
						// bins gives 199 / 51 = 3.9, which is bin 3.
						int rbinIndex = (int) ((r - 1) / rbin);
						int gbinIndex = (int) ((g - 1.0) / gbin);
						int bbinIndex = (int) ((b - 1.0) / bbin);
						tempBins[rbinIndex][gbinIndex][bbinIndex]++;
					}
				}

				int pos = 0;
				for (int i = 0; i < rbins; i++) {
					for (int j = 0; j < gbins; j++) {
						for (int k = 0; k < bbins; k++) {
							hist[pos++] = tempBins[i][j][k];
						}
					}
				}

				double sum = 0;
				for (int i = 0; i < hist.length; i++)
					sum += hist[i];
				if (sum != 0) {
					for (int i = 0; i < hist.length; i++)
						hist[i] /= sum;
				}

				colorFea.setHist(hist);
				colorFeas.add(colorFea);
			}
		}
		return colorFeas;
	}

	public ArrayList<PatchBasedFeature> extractGaborFeas(short[][][] image, int patchSize) {
		ArrayList<PatchBasedFeature> gaborFeas = new ArrayList<>();
		// Gabor energy is computed on a grayscale copy with one scale of 1.0 and 16 orientations,
		// and the GaborFeature(1, 16) below must match these values.
		short[][] gray = MyImage.rgb2Gray(image);

		double[] scales = new double[1];
		scales[0] = 1.0;
		int oris = 16;
		FilterOperator operator = new FilterOperator(scales, oris);
		operator.filterImage(gray);
		FilteredImages filtered = operator.getFilteredImages();

		int rows = gray.length;
		int cols = gray[0].length;
		// Patches are shifted down and right by the filter half size, so their pixels start at
		// halfSize, and the patch counts subtract it from the image size.
		int halfSize = operator.getHalfSize(0, 0);
		int patchesRow = (rows - halfSize) / patchSize;
		int patchesCol = (cols - halfSize) / patchSize;

		for (int patchRow = 0; patchRow < patchesRow; patchRow++) {
			for (int patchCol = 0; patchCol < patchesCol; patchCol++) {
				GaborFeature gaborFea = new GaborFeature(1, 16);
				double[] hist = new double[scales.length * oris];
				for (int i = patchRow * patchSize + halfSize; i <= patchRow * patchSize + patchSize + halfSize
						- 1; i++) {
					for (int j = patchCol * patchSize + halfSize; j <= patchCol * patchSize + patchSize + halfSize
							- 1; j++) {
						int index = 0;
						for (int k = 0; k < scales.length; k++) {
							for (int l = 0; l < oris; l++) {
								// Each pixel's energy for scale k and orientation l accumulates
								// into entry k*oris + l, which is just l here because there is one
								// scale.
								hist[index] += filtered.filteredEnergy[0][k][l][i][j];
								index++;
							}
						}
					}
				}

				double sum = 0;
				for (int i = 0; i < hist.length; i++)
					sum += hist[i];
				if (sum != 0) {
					for (int i = 0; i < hist.length; i++)
						hist[i] /= sum;
				}
				gaborFea.setHist(hist);

				gaborFeas.add(gaborFea);
			}
		}
		return gaborFeas;
	}

	public ArrayList<PatchBasedFeature> extract(short[][][] image, int patchSize) {

		return null;
	}

	/**
	 * Runs HoG extraction on one image with 8-pixel cells, a 2x2 cell layout and a HoG length of
	 * 9, then prints each feature.
	 */
	public static void main(String args[]) throws IOException {
		HybridFeaExtractor extractor = new HybridFeaExtractor();
		MyImage image = new MyImage();
		image.loadFromFile(new File("/Users/sampleuser/Corel5K/selected/rect.jpg"));

		short[][][] content = image.getColorLattice();

		ArrayList<PatchBasedFeature> feas = extractor.extractHoGFeas(content, 8, 2, 2, 9);

		for (PatchBasedFeature fea : feas) {
			fea.print();
		}
	}

}
