/*
 * Stores a three-channel lattice and a gray lattice computed from it; setLattice fills both and
 * sets the size, and the getters and toString read that state, which stays null until setLattice
 * accepts an input.
 */
package com.mitabex.cv.utility;

public class Patch {

	public static final int PATCH_WIDTH = 20;
	public static final int PATCH_HEIGHT = 20;
	double[][] grayLattice = null;
	double[][][] colorLattice = null;
	int rows = 0, cols = 0;

	public int getRows() {
		return rows;
	}

	public int getCols() {
		return cols;
	}

	/**
	 * Rejected input (empty, or not three channels) only prints a message; rows and cols are
	 * assigned before the checks.
	 */
	public void setLattice(double[][][] colorLattice) {

		rows = colorLattice.length;
		if (rows == 0) {
			System.out.println("lattice cannot be empty");
			return;
		}
		cols = colorLattice[0].length;
		if (cols == 0) {
			System.out.println("lattice cannot be empty");
			return;
		}
		int channels = colorLattice[0][0].length;
		if (channels != 3) {
			System.out.println("failed to set the lattice due to the wrong channel size");
			return;
		}

		grayLattice = new double[rows][cols];
		this.colorLattice = colorLattice;

		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				// Weights sum to 1, so a pixel (100, 100, 100) gets gray 100.
				grayLattice[i][j] = colorLattice[i][j][0] * 0.212671 + colorLattice[i][j][1] * 0.71516
						+ colorLattice[i][j][2] * 0.072169;
			}
		}

	}

	@Override
	public String toString() {
		String output = new String();
		for (int i = 0; i < rows; i++) {
			output += "\n";
			for (int j = 0; j < cols; j++) {
				output += String.format("%.0f ", grayLattice[i][j]);
			}
		}
		return output;
	}

	public double[][] getGrayLattice() {
		return grayLattice;
	}

	public double[][][] getColorLattice() {
		return colorLattice;
	}

}
