/*
 * Builds a SIFT-style descriptor for one point of an integer grey-level grid. The grid and its
 * `rows`/`cols` are shared state, set by `setPath` or copied in by the `short[][]` overload of
 * `calFeature`, and they must be set before the other overload runs. `calFeature` first asks
 * `findMajorOri` for the dominant gradient direction. It then rotates a square sampling window by
 * that direction and spreads each weighted gradient into a d×d×oris histogram through
 * `interpHistEntry`. Finally it flattens the histogram and L2-normalizes it.
 */
package com.mitabex.cv.feature.sift;

import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;

public class SiftDescriptor {
	int[][] patch = null;
	int rows = 0;
	int cols = 0;
	class Gradient {
		public double mag;
		public double angle;
	}
	
	class Coordinate {
		public double radius;
		public double angle;
	}
	
	/**
	 * Uses central differences, with dy taken as the upper pixel minus the lower one so that
	 * angles grow counter-clockwise. Returns null on the outermost row or column, and callers skip
	 * those samples. Example: left 10, right 30, up 5, down 5 give dx 20, dy 0, magnitude 20 and
	 * angle 0.
	 */
	public Gradient calGradient(int row, int col) {
		if (row <= 0 || row >= rows-1 || col <= 0 || col >= cols-1) {
			return null;
		}
		int dx = patch[row][col+1] - patch[row][col-1];
		int dy = patch[row-1][col] - patch[row+1][col];
		Gradient grad = new Gradient();
		Coordinate coord = cart2Polor(dx, dy);
		grad.mag = coord.radius;
		grad.angle = coord.angle;
		return grad;
	}
	
	/**
	 * The column count comes from the first row only. An empty array leaves `cols` at its previous
	 * value.
	 */
	public void setPath(int[][] patch) {
		if (patch == null) {
			throw new RuntimeException("the patch is empty");
		}
		
		this.patch = patch;
		rows = patch.length;
		if (rows > 0) {
			cols = patch[0].length;
		}
	}
	
	public boolean inBoundary(int row, int col) {
		if (row < 0 || row >= rows || col < 0 || col >= cols) {
			return false;
		}
		return true;
	}
	
	/**
	 * Copies `content` into a new int grid that replaces any earlier one; `content` needs at least
	 * one row.
	 */
	public double[] calFeature(short[][] content, int row, int col,int radius, int wins, int oris) {
		int rows = content.length;
		int cols = content[0].length;
		patch = new int[rows][cols];
		for (int i = 0; i< rows; i++) {
			for (int j = 0; j < cols; j++) {
				patch[i][j] = content[i][j];
			}
		}
		
		this.rows = patch.length;
		if (rows > 0) {
			this.cols = patch[0].length;
		}
		
		return calFeature(row, col, radius, wins, oris);
		
	}
	
	/**
	 * Example for `main`'s call with radius 40 and d 4: `hist_width` is 40/2 = 20 pixels per cell,
	 * so the 81×81 window covers about four cells per side.
	 */
	public double[] calFeature(int row, int col, int radius, int d, int oris) {
		int maxOriBin = findMajorOri(row, col, radius, 36);
		// Converts the 36-bin index to radians, 10 degrees per bin, so bin 9 gives π/2.
		double ori = 0 + 2 * Math.PI / 36 * maxOriBin;
		double cos = Math.cos(ori);
		double sin = Math.sin(ori);
		double r_rot = 0;
		double c_rot = 0;
		double hist_width = radius / (d/2);
		double rbin = 0;
		double cbin = 0;
		double expDenom = d*d*0.5;
		
		double[][][] hist = new double[d][d][oris];
		
		for (int i = -radius; i <= radius; i++) {
			for (int j = -radius; j <= radius; j++) {
				// Rotates the offset (i, j) by the dominant orientation and expresses it in cell
				// units.
				c_rot = (j*cos - i*sin)/hist_width;
				r_rot = (j*sin + i*cos)/hist_width;
				// Shifts the coordinates so that cell centres fall on whole bin indices; with d 4
				// the centre offset 0 maps to 1.5, halfway between bins 1 and 2.
				rbin = r_rot + d/2 - 0.5;
				cbin = c_rot + d/2 - 0.5;
				
				Gradient grad = calGradient(i+row, col + j);
				if (grad != null) {	
					// Makes the orientation relative to the dominant one, wrapped into [0, 2π).
					double gradOri = grad.angle - ori;
					while (gradOri < 0) {
						gradOri += 2 * Math.PI;
					}
					while (gradOri >= 2 * Math.PI) {
						gradOri -= 2 * Math.PI;
					}
					// With oris 8 each bin spans π/4, so a relative angle of π/2 lands at 2.0.
					double obin = gradOri/(2 * Math.PI/oris);
					// Gaussian weight in cell units; with d 4 the denominator is 8, so a sample
					// one cell from the centre gets exp(-1/8).
					double weight = Math.exp(-(c_rot*c_rot + r_rot*r_rot)/expDenom);
					interpHistEntry(hist, rbin, cbin, obin, weight*grad.mag, d, oris);
				}
			}
		}
		
		// Flattens in row, column, orientation order, so entry (i, j, k) goes to index (i·d +
		// j)·oris + k.
		int index = 0;
		double[] histFinal = new double[d*d*oris];
		for (int i = 0; i < d; i++) {
			for (int j = 0; j < d; j++) {
				for (int k = 0; k < oris; k++) {
					histFinal[index++] = hist[i][j][k];
				}
			}
		}
		
		normalizeHist(histFinal);
		return histFinal;
	}
	
	/**
	 * Scales the vector to unit L2 length in place; an all-zero vector is left as it is.
	 */
	public void normalizeHist(double[] hist) {
		if (hist == null) {
			throw new RuntimeException("null hist for normalization");
		}
		
		double sum = 0;
		for (int i = 0; i < hist.length; i++) {
			sum += hist[i]*hist[i];
		}
		
		sum = Math.sqrt(sum);
		if (sum == 0) {
			return;
		}
		
		for (int i = 0; i < hist.length; i++) {
			hist[i] /= sum;
		}
	}
	
	/**
	 * Trilinear interpolation. Each contribution is split over the two nearest row bins, column
	 * bins and orientation bins. Spatial bins outside [0, d) are dropped, while orientation wraps
	 * modulo n. Example: rbin 1.5 sends half to row 1 and half to row 2.
	 */
	public void interpHistEntry(double[][][] hist, double rbin, double cbin, double obin, double mag, int d, int n) {
		int r0 = (int) Math.floor(rbin);
		int c0 = (int) Math.floor(cbin);
		int o0 = (int) Math.floor(obin);
		double d_r = rbin - r0;
		double d_c = cbin - c0;
		double d_o = obin - o0;
		
		for (int r = 0; r <= 1; r++) {
			int rb = r0 + r;
			if (rb >= 0 && rb < d) {
				double v_r = mag * (r == 0 ? 1 - d_r : d_r);
				double[][] row = hist[rb];
				for (int c = 0; c <= 1; c++) {
					int cb = c0 + c;
					if (cb >= 0 && cb < d) {
						double v_c = v_r*(c == 0 ? 1 - d_c : d_c);
						double[] h = row[cb];
						for (int o = 0; o <= 1; o++) {
							int ob = (o0 + o) % n;
							double v_o = v_c*(o == 0 ? 1 - d_o : d_o);
							h[ob] += v_o;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns an angle in [0, 2π); acos gives [0, π], and negative y reflects it, so (0, -1) gives
	 * 2π - π/2 = 3π/2. A zero vector keeps the default radius 0 and angle 0.
	 */
	public Coordinate cart2Polor(int x, int y) {
		Coordinate coord = new Coordinate();
		double r = Math.sqrt(x*x + y*y);
		if (r == 0) {
			return coord;
		}
		
		double cos = x / r;
		double temp = Math.acos(cos);
		double ang = 0;
		if (y >= 0) {
			ang = temp;
		}
		else {
			ang = 2 * Math.PI - temp;
		}
		
		coord.radius = r;
		coord.angle = ang;
		return coord;
	}
	
	/**
	 * Builds a `bins`-bin histogram of gradient magnitude with a Gaussian weight of sigma
	 * 0.2·radius (8 for radius 40), then smooths it and returns the peak bin.
	 */
	public int findMajorOri(int row, int col, int radius, int bins) {
		double sigma = radius * 0.2;
		double[] hist = new double[bins];
		
		for (int i = -radius; i <= radius; i++) {
			for (int j = -radius; j <= radius; j++) {
				int r = row + i;
				int c = col + j;
				if (r > 0 && r < rows - 1 && c > 0 && c < cols -1) {
					int dx = patch[r][c+1] - patch[r][c-1];
					int dy = patch[r-1][c] - patch[r+1][c];
					Coordinate coord = cart2Polor(dx, dy);
					int bin = (int) (coord.angle / (2 * Math.PI/bins));
					// Clamps the case where the angle rounds up to exactly 2π.
					if (bin == bins) {
						bin = bins - 1;
					}
					double weight = Math.exp(-(i*i + j*j) / (2*sigma*sigma));
					hist[bin] += weight * coord.radius;
				}
			}
		}
		
		// smooth the histogram
		double h0 = hist[0];
		// The smoothing kernel is 0.25, 0.5, 0.25 and wraps round. `prev` holds the unsmoothed
		// left neighbour and `h0` the unsmoothed first bin for the last step.
		double prev = hist[bins - 1];
		for (int i = 0; i < bins; i++) {
			double tmp = hist[i];
			hist[i] =  0.25*prev + 
					0.5*hist[i] + 
					0.25* ((i+1 == bins) ? h0 : hist[i+1]);
			prev = tmp;
		}
		
		// find the index of maximum gradient
		double histMax = 0;
		int maxOriBin = 0;
		// The strict comparison keeps the first of equal maxima; an all-zero histogram yields bin
		// 0.
		for (int i = 0; i < bins; i++) {
			if (hist[i] > histMax) {
				histMax = hist[i];
				maxOriBin = i;
			}
		}
		
		return maxOriBin;
	}
	
	/**
	 * Loads an image and copies its grey values into an int grid. It computes two 128-value
	 * descriptors with identical arguments (radius 40, 4×4 cells, 8 orientations), prints them and
	 * their Euclidean distance. A load failure is only printed, and execution continues.
	 */
	public static void main(String[] args) {
		MyImage image = new MyImage();
		try {
			image.loadFromFile(new File("/Users/someuser/temp/images/compare5.jpg"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		short[][] content = image.getGrayLattice();
		SiftDescriptor sift = new SiftDescriptor();
		int[][] patch = new int[image.getRows()][image.getCols()];
		for(int i = 0; i < image.getRows(); i++) {
			for(int j = 0; j < image.getCols(); j++) {
				patch[i][j] = content[i][j];
			}
		}
		
		sift.setPath(patch);
		double[] hist1 = sift.calFeature(304, 271, 40, 4, 8);
		for (int i = 0; i < hist1.length; i++) {
			System.out.printf(" %.2f", hist1[i]);
		}
		
		double[] hist2 = sift.calFeature(304, 271, 40, 4, 8);
		System.out.println();
		for (int i = 0; i < hist2.length; i++) {
			System.out.printf(" %.2f", hist2[i]);
		}
		
		double dist = 0;
		for (int i = 0; i < hist1.length; i++)
		{
			dist += (hist1[i] - hist2[i])*(hist1[i] - hist2[i]);
		}
		
		System.out.printf("\nThe dist is:%.4f", Math.sqrt(dist));
		
		
	}
}
