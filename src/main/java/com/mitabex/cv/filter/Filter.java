/*
 * Stores a rectangular mask with a real part and an optional imaginary part, and slides it over 2D
 * short or double matrices to produce per-pixel responses. Each filtering method first pads the
 * input by the mask's margins around its center so every pixel has a full window. It then sums
 * each mask cell times the window cell at the same offset, with no mask flip, and returns or
 * writes the real and imaginary sums, their magnitude, or the squared magnitude. A mask must be
 * set through setMask or setMaskReal before any filtering call, or a RuntimeException is thrown.
 */
package com.mitabex.cv.filter;

public class Filter {
	/**
	 * Real mask, indexed [row][col]; its dimensions define rows and cols for both masks.
	 */
	double[][] maskReal = null;
	/**
	 * Stays null when only setMaskReal was called; the imaginary response then stays 0 in the
	 * methods that check it, and the magnitude becomes the absolute real response.
	 */
	double[][] maskImage = null;
	/**
	 * Cached from maskReal in the setters; every window loop iterates over exactly these bounds.
	 */
	int rows = 0;
	int cols = 0;
	/**
	 * Index of the mask cell aligned with the output pixel; it sets how many padding cells go
	 * above and to the left of the input.
	 */
	int centerRow = 0;
	int centerCol = 0;

	/**
	 * Leaves any earlier imaginary mask in place, so later filtering still adds that old mask's
	 * response unless setMask replaces it.
	 */
	public void setMaskReal(double[][] maskReal) {
		if (maskReal == null)
			throw new RuntimeException("Mask has not been initilized");

		this.maskReal = maskReal;
		rows = maskReal.length;
		// Assumes at least one row; the column count comes from row 0 only, so all rows are
		// expected to have that length.
		cols = maskReal[0].length;
		// Integer division already truncates, so floor changes nothing; 5 rows give center 2, and
		// 4 rows also give center 2, leaving one row below.
		this.centerRow = (int) Math.floor(this.rows / 2);
		this.centerCol = (int) Math.floor(this.cols / 2);
	}

	/**
	 * The imaginary mask is read with the same rows and cols as the real one, so both arrays must
	 * have equal dimensions or the window loops go out of bounds.
	 */
	public void setMask(double[][] maskReal, double[][] maskImage) {
		if (maskReal == null || maskImage == null)
			throw new RuntimeException("Mask has not been initilized");

		this.maskReal = maskReal;
		this.maskImage = maskImage;
		rows = maskReal.length;
		cols = maskReal[0].length;
		this.centerRow = (int) Math.floor(this.rows / 2);
		this.centerCol = (int) Math.floor(this.cols / 2);
	}

	public double[][] getMaskImage() {
		return maskImage;
	}

	public int getCenterRow() {
		return this.centerRow;
	}

	public int getCenterCol() {
		return this.centerCol;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller alter the filter's mask.
	 */
	public double[][] getMask() {
		return this.maskReal;
	}

	/**
	 * Prints the real mask only, starting each row with a newline and each value with four
	 * decimals.
	 */
	public void print() {
		for (int i = 0; i < rows; i++) {
			System.out.println();
			for (int j = 0; j < cols; j++) {
				System.out.printf("%.4f ", this.maskReal[i][j]);
			}
		}
	}

	/**
	 * Magnitude response of a double matrix; this overload pads by repeating edge values, whereas
	 * the short overloads reflect the border.
	 */
	public double[][] filterEnergy(double[][] input) {
		if (this.maskReal == null)
			throw new RuntimeException("filter mask hasnot been initilized");
		if (input == null)
			throw new RuntimeException("input matrix to filter is empty");
		int imRows = input.length;
		int imCols = input[0].length;

		// With a 5x4 mask, center (2,2) gives top 2, bottom 2, left 2, right 1; top plus bottom is
		// always rows minus 1, so index i+k stays inside the padded matrix.
		int topCells = this.centerRow;
		int bottomCells = this.rows - this.centerRow - 1;
		int leftCells = this.centerCol;
		int rightCells = this.cols - this.centerCol - 1;
		// The padded result is imRows+rows-1 by imCols+cols-1; for a 3x3 mask on a 10x10 input it
		// is 12x12.
		double[][] paddedIm = padMatrix(input, leftCells, rightCells, topCells, bottomCells);
		double[][] outputIm = new double[imRows][imCols];

		if (paddedIm == null) {
			throw new RuntimeException("failed to padd the matrix");
		}

		for (int i = 0; i < imRows; i++) {
			for (int j = 0; j < imCols; j++) {

				double responseReal = 0;
				double responseImage = 0;

				// Window for output (i,j) covers padded rows i..i+rows-1 and columns j..j+cols-1;
				// for a 3x3 mask its center, padded (i+1,j+1), is input (i,j).
				for (int k = 0; k < rows; k++) {
					for (int l = 0; l < cols; l++) {
						if (this.maskReal != null)
							responseReal += maskReal[k][l] * paddedIm[i + k][j + l];
						if (this.maskImage != null)
							responseImage += maskImage[k][l] * paddedIm[i + k][j + l];

					}
				}
				// Complex magnitude of the two sums; with no imaginary mask this equals the
				// absolute real response.
				outputIm[i][j] = Math.sqrt(responseReal * responseReal + responseImage * responseImage);
			}
		}

		return outputIm;

	}

	/**
	 * Same magnitude computation for short input, but padding goes through the reflecting
	 * padMatrix overload.
	 */
	public short[][] filterEnergy(short[][] input) {
		if (this.maskReal == null)
			throw new RuntimeException("filter mask hasnot been initilized");
		if (input == null)
			throw new RuntimeException("input matrix to filter is empty");
		int imRows = input.length;
		int imCols = input[0].length;

		int topCells = this.centerRow;
		int bottomCells = this.rows - this.centerRow - 1;
		int leftCells = this.centerCol;
		int rightCells = this.cols - this.centerCol - 1;
		short[][] paddedIm = padMatrix(input, leftCells, rightCells, topCells, bottomCells);
		short[][] outputIm = new short[imRows][imCols];

		if (paddedIm == null) {
			throw new RuntimeException("failed to padd the matrix");
		}

		for (int i = 0; i < imRows; i++) {
			for (int j = 0; j < imCols; j++) {

				double responseReal = 0;
				double responseImage = 0;

				for (int k = 0; k < rows; k++) {
					for (int l = 0; l < cols; l++) {
						responseReal += maskReal[k][l] * paddedIm[i + k][j + l];
						if (this.maskImage != null)
							responseImage += maskImage[k][l] * paddedIm[i + k][j + l];
					}
				}
				// The cast drops the fraction, and because Java narrows double to int and then to
				// short, magnitudes above 32767 wrap around instead of saturating.
				outputIm[i][j] = (short) Math.sqrt(responseReal * responseReal + responseImage * responseImage);
			}
		}

		return outputIm;

	}

	/**
	 * Half width from the real mask's column count: 7 columns give 3, but 6 columns give 2, while
	 * centerCol would be 3.
	 */
	public int harfSize() {
		if (this.maskReal != null)
			return (this.maskReal[0].length - 1) / 2;
		return 0;
	}

	/**
	 * Writes raw real and imaginary responses into caller-allocated matrices, which must be at
	 * least as large as the input.
	 */
	public void filter(short[][] input, double[][] real, double[][] image) {
		// A null real output only prints a message and returns; nothing is computed or thrown.
		if (real == null) {
			System.out.println("Real output matrix hasnot been created");
			return;
		}

		if (image == null)
			System.out.println("Image output matrix hasnot been created");

		if (this.maskReal == null)
			throw new RuntimeException("filter mask hasnot been initilized");

		if (input == null)
			throw new RuntimeException("input matrix to filter is empty");

		int imRows = input.length;
		int imCols = input[0].length;

		int topCells = this.centerRow;
		int bottomCells = this.rows - this.centerRow - 1;
		int leftCells = this.centerCol;
		int rightCells = this.cols - this.centerCol - 1;

		short[][] paddedIm = padMatrix(input, leftCells, rightCells, topCells, bottomCells);

		if (paddedIm == null) {
			throw new RuntimeException("failed to padd the matrix");
		}

		for (int i = 0; i < imRows; i++) {
			for (int j = 0; j < imCols; j++) {

				double responseReal = 0;
				double responseImage = 0;

				for (int k = 0; k < rows; k++) {
					for (int l = 0; l < cols; l++) {
						responseReal += maskReal[k][l] * paddedIm[i + k][j + l];
						if (this.maskImage != null)
							responseImage += maskImage[k][l] * paddedIm[i + k][j + l];

					}
				}
				real[i][j] = responseReal;
				image[i][j] = responseImage;
			}
		}

	}

	/**
	 * Like the three-argument filter but also writes the magnitude; this variant needs an
	 * imaginary mask, because its inner loop reads maskImage without a null check.
	 */
	public void filter(short[][] input, double[][] real, double[][] image, double[][] energy) {
		if (real == null) {
			System.out.println("Real output matrix hasnot been created");
			return;
		}

		if (image == null)
			System.out.println("Image output matrix hasnot been created");

		if (energy == null)
			System.out.println("Engery output matrix hasnot been created");

		if (this.maskReal == null)
			throw new RuntimeException("filter mask hasnot been initilized");

		if (input == null)
			throw new RuntimeException("input matrix to filter is empty");

		int imRows = input.length;
		int imCols = input[0].length;

		int topCells = this.centerRow;
		int bottomCells = this.rows - this.centerRow - 1;
		int leftCells = this.centerCol;
		int rightCells = this.cols - this.centerCol - 1;

		short[][] paddedIm = padMatrix(input, leftCells, rightCells, topCells, bottomCells);

		if (paddedIm == null) {
			throw new RuntimeException("failed to padd the matrix");
		}

		for (int i = 0; i < imRows; i++) {
			for (int j = 0; j < imCols; j++) {

				double responseReal = 0;
				double responseImage = 0;

				for (int k = 0; k < rows; k++) {
					for (int l = 0; l < cols; l++) {
						responseReal += maskReal[k][l] * paddedIm[i + k][j + l];
						responseImage += maskImage[k][l] * paddedIm[i + k][j + l];

					}
				}
				real[i][j] = responseReal;
				image[i][j] = responseImage;
				energy[i][j] = Math.sqrt(responseReal * responseReal + responseImage * responseImage);
			}
		}

	}

	/**
	 * Energy here is the squared magnitude, with no square root, unlike filterEnergy and
	 * filterEnergyDouble.
	 */
	public void filter(short[][] input, double[][] energy) {

		if (energy == null)
			System.out.println("Engery output matrix hasnot been created");

		if (this.maskReal == null)
			throw new RuntimeException("filter mask hasnot been initilized");

		if (input == null)
			throw new RuntimeException("input matrix to filter is empty");

		int imRows = input.length;
		int imCols = input[0].length;

		int topCells = this.centerRow;
		int bottomCells = this.rows - this.centerRow - 1;
		int leftCells = this.centerCol;
		int rightCells = this.cols - this.centerCol - 1;
		short[][] paddedIm = padMatrix(input, leftCells, rightCells, topCells, bottomCells);

		if (paddedIm == null) {
			throw new RuntimeException("failed to padd the matrix");
		}

		for (int i = 0; i < imRows; i++) {
			for (int j = 0; j < imCols; j++) {

				double responseReal = 0;
				double responseImage = 0;

				for (int k = 0; k < rows; k++) {
					for (int l = 0; l < cols; l++) {
						responseReal += maskReal[k][l] * paddedIm[i + k][j + l];
						if (this.maskImage != null)
							responseImage += maskImage[k][l] * paddedIm[i + k][j + l];

					}
				}
				// For responses of 3 and 4 this stores 25, not 5.
				energy[i][j] = (responseReal * responseReal + responseImage * responseImage);
			}
		}

	}

	
	/**
	 * Same as the short filterEnergy overload but keeps double precision, so there is no
	 * truncation or wraparound.
	 */
	public double[][] filterEnergyDouble(short[][] input) {
		if (this.maskReal == null)
			throw new RuntimeException("filter mask hasnot been initilized");
		if (input == null)
			throw new RuntimeException("input matrix to filter is empty");
		int imRows = input.length;
		int imCols = input[0].length;

		int topCells = this.centerRow;
		int bottomCells = this.rows - this.centerRow - 1;
		int leftCells = this.centerCol;
		int rightCells = this.cols - this.centerCol - 1;
		short[][] paddedIm = padMatrix(input, leftCells, rightCells, topCells, bottomCells);
		double[][] outputIm = new double[imRows][imCols];

		if (paddedIm == null) {
			throw new RuntimeException("failed to padd the matrix");
		}

		for (int i = 0; i < imRows; i++) {
			for (int j = 0; j < imCols; j++) {

				double responseReal = 0;
				double responseImage = 0;

				for (int k = 0; k < rows; k++) {
					for (int l = 0; l < cols; l++) {
						responseReal += maskReal[k][l] * paddedIm[i + k][j + l];
						if (this.maskImage != null)
							responseImage += maskImage[k][l] * paddedIm[i + k][j + l];

					}
				}
				outputIm[i][j] = Math.sqrt(responseReal * responseReal + responseImage * responseImage);
			}
		}

		return outputIm;

	}
	
	/**
	 * Maps a padded-matrix position to a source value by mirroring across the border without
	 * repeating the edge cell; bottomMargin and rightMargin are not read.
	 */
	short retrieveVal(short[][] origin, int topMargin, int bottomMargin, int leftMargin, int rightMargin, int row,
			int col) {

		int height = origin.length;
		int width = origin[0].length;
		int rowInOrigin = 0;
		int colInOrigin = 0;

		// manage top margin and bottom margin
		if (row < topMargin) {
			// With topMargin 2, padded rows 0, 1, 2 take origin rows 2, 1, 0, so the edge row
			// appears once.
			rowInOrigin = topMargin - row; // topMargin - 1 - row + 1
		} else if (row >= (topMargin + height)) { // bottom Margin
			// With height 5 and topMargin 2, the last origin row sits at padded row 6; row 7 maps
			// to 10+2-7-2=3 and row 8 to 2.
			rowInOrigin = 2 * height + topMargin - row - 2;
		} else {
			rowInOrigin = row - topMargin;
		}

		// left margin and right margin
		if (col < leftMargin) {
			colInOrigin = leftMargin - col; // leftMargin -1 -col+1
		} else if (col >= leftMargin + width) { // right margin
			colInOrigin = 2 * width + leftMargin - col - 2;
		} else {
			colInOrigin = col - leftMargin;
		}

		// A margin as large as the image reflects past the opposite edge; such cells print a
		// message and take 0.
		if (rowInOrigin >= height || colInOrigin >= width) {
			System.out.println("image is too small relative to the filter!");
			return 0;
		}

		return origin[rowInOrigin][colInOrigin];
	}

	/**
	 * Pads by replicating the nearest edge value, corner cells taking the corner value; the
	 * filters use the reflecting padMatrix instead.
	 */
	public short[][] padMatrix0(short[][] origin, int leftCells, int rightCells, int topCells, int bottomCells) {
		if (origin == null)
			throw new RuntimeException("the matrix to be padded is empty");
		int rows = origin.length;
		int cols = origin[0].length;

		int newRows = rows + topCells + bottomCells;
		int newCols = cols + leftCells + rightCells;

		short[][] paddedMatrix = new short[newRows][newCols];

		for (int i = 0; i < topCells; i++) {
			for (int j = 0; j < newCols; j++) {
				short val = 0;
				if (j < leftCells) {
					val = origin[0][0];
				} else if (j >= (cols + leftCells)) {
					val = origin[0][cols - 1];
				} else {
					val = origin[0][(j - leftCells)];
				}
				paddedMatrix[i][j] = val;
			}
		}

		// This loop starts at rows rather than rows+topCells, so it also writes rows that the
		// interior copy below overwrites; only rows past the interior keep the last-row values.
		for (int i = rows; i < newRows; i++) {
			for (int j = 0; j < newCols; j++) {
				short val = 0;
				if (j < leftCells) {
					val = origin[rows - 1][0];
				} else if (j >= (cols + leftCells)) {
					val = origin[rows - 1][cols - 1];
				} else {
					val = origin[rows - 1][(j - leftCells)];
				}
				paddedMatrix[i][j] = val;
			}
		}

		for (int i = topCells; i < rows + topCells; i++) {
			for (int j = 0; j < leftCells; j++) {
				paddedMatrix[i][j] = origin[(i - topCells)][0];
			}
		}

		for (int i = topCells; i < rows + topCells; i++) {
			for (int j = cols; j < newCols; j++) {
				paddedMatrix[i][j] = origin[(i - topCells)][cols - 1];
			}
		}

		// The interior copy runs last so it overwrites any margin-loop writes that fell inside the
		// original area.
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {

				paddedMatrix[i + topCells][j + leftCells] = origin[i][j];
			}
		}

		return paddedMatrix;

	}

	/**
	 * Reflecting padding that fills each cell independently through retrieveVal, so, unlike the
	 * replicating overloads, the order of writes does not matter.
	 */
	public short[][] padMatrix(short[][] origin, int leftCells, int rightCells, int topCells, int bottomCells) {
		if (origin == null)
			throw new RuntimeException("the matrix to be padded is empty");
		int rows = origin.length;
		int cols = origin[0].length;

		int newRows = rows + topCells + bottomCells;
		int newCols = cols + leftCells + rightCells;

		short[][] paddedMatrix = new short[newRows][newCols];
		for (int i = 0; i < newRows; i++) {
			for (int j = 0; j < newCols; j++) {
				paddedMatrix[i][j] = retrieveVal(origin, topCells, bottomCells, leftCells, rightCells, i, j);
			}
		}
		return paddedMatrix;

	}

	/**
	 * Edge-replicating padding for byte matrices, following the same overlapping write order as
	 * padMatrix0, so the final interior copy must stay last.
	 */
	public byte[][] padMatrix(byte[][] origin, int leftCells, int rightCells, int topCells, int bottomCells) {
		if (origin == null)
			throw new RuntimeException("the matrix to be padded is empty");
		int rows = origin.length;
		int cols = origin[0].length;

		int newRows = rows + topCells + bottomCells;
		int newCols = cols + leftCells + rightCells;

		byte[][] paddedMatrix = new byte[newRows][newCols];

		for (int i = 0; i < topCells; i++) {
			for (int j = 0; j < newCols; j++) {
				byte val = 0;
				if (j < leftCells) {
					val = origin[0][0];
				} else if (j >= (cols + leftCells)) {
					val = origin[0][cols - 1];
				} else {
					val = origin[0][(j - leftCells)];
				}
				paddedMatrix[i][j] = val;
			}
		}

		for (int i = rows; i < newRows; i++) {
			for (int j = 0; j < newCols; j++) {
				byte val = 0;
				if (j < leftCells) {
					val = origin[rows - 1][0];
				} else if (j >= (cols + leftCells)) {
					val = origin[rows - 1][cols - 1];
				} else {
					val = origin[rows - 1][(j - leftCells)];
				}
				paddedMatrix[i][j] = val;
			}
		}

		for (int i = topCells; i < rows + topCells; i++) {
			for (int j = 0; j < leftCells; j++) {
				paddedMatrix[i][j] = origin[(i - topCells)][0];
			}
		}

		for (int i = topCells; i < rows + topCells; i++) {
			for (int j = cols; j < newCols; j++) {
				paddedMatrix[i][j] = origin[(i - topCells)][cols - 1];
			}
		}

		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {

				paddedMatrix[i + topCells][j + leftCells] = origin[i][j];
			}
		}

		return paddedMatrix;

	}

	/**
	 * Edge-replicating padding used by filterEnergy(double[][]); as in padMatrix0, the bottom and
	 * right loops overlap the interior, and the last loop restores it.
	 */
	public double[][] padMatrix(double[][] origin, int leftCells, int rightCells, int topCells, int bottomCells) {
		if (origin == null)
			throw new RuntimeException("the matrix to be padded is empty");
		int rows = origin.length;
		int cols = origin[0].length;

		int newRows = rows + topCells + bottomCells;
		int newCols = cols + leftCells + rightCells;

		double[][] paddedMatrix = new double[newRows][newCols];

		for (int i = 0; i < topCells; i++) {
			for (int j = 0; j < newCols; j++) {
				double val = 0;
				if (j < leftCells) {
					val = origin[0][0];
				} else if (j >= (cols + leftCells)) {
					val = origin[0][cols - 1];
				} else {
					val = origin[0][(j - leftCells)];
				}
				paddedMatrix[i][j] = val;
			}
		}

		for (int i = rows; i < newRows; i++) {
			for (int j = 0; j < newCols; j++) {
				double val = 0;
				if (j < leftCells) {
					val = origin[rows - 1][0];
				} else if (j >= (cols + leftCells)) {
					val = origin[rows - 1][cols - 1];
				} else {
					val = origin[rows - 1][(j - leftCells)];
				}
				paddedMatrix[i][j] = val;
			}
		}

		for (int i = topCells; i < rows + topCells; i++) {
			for (int j = 0; j < leftCells; j++) {
				paddedMatrix[i][j] = origin[(i - topCells)][0];
			}
		}

		for (int i = topCells; i < rows + topCells; i++) {
			for (int j = cols; j < newCols; j++) {
				paddedMatrix[i][j] = origin[(i - topCells)][cols - 1];
			}
		}

		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {

				paddedMatrix[i + topCells][j + leftCells] = origin[i][j];
			}
		}

		return paddedMatrix;

	}

	/**
	 * Mask height from the last setter call; it is 0 before any mask is set.
	 */
	public int getRows() {
		return this.rows;
	}

	public int getCols() {
		return this.cols;
	}

}
