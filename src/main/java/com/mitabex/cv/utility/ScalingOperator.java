/*
 * Resizes short-valued images by bilinear interpolation: the scale overloads turn a factor into an
 * output size and call the size-based resize, once for one plane or once per plane for three.
 */
package com.mitabex.cv.utility;

public class ScalingOperator {
	/**
	 * parameters: scale tells which fraction of the rows and cols of the input
	 * the resized image gets
	 */

	public static short[][] resize(short[][] input, double scale) {

		if (input == null)
			return null;

		int rowsInput = input.length;
		int colsInput = input[0].length;
		// Sizes truncate, so 100 x 33 at scale 0.3 gives 30 x 9.
		int rowsOutput = (int) (rowsInput * scale);
		int colsOutput = (int) (colsInput * scale);

		return resize(input, rowsOutput, colsOutput, false);

	}

	public static short[][][] resize(short[][][] input, double scale) {

		if (input == null)
			return null;

		// The first index selects one of three planes, each resized on its own with the size of
		// plane 0.
		short[][][] resized = new short[3][][];

		int rowsInput = input[0].length;
		int colsInput = input[0][0].length;
		int rowsOutput = (int) (rowsInput * scale);
		int colsOutput = (int) (colsInput * scale);

		resized[0] = resize(input[0], rowsOutput, colsOutput, false);
		resized[1] = resize(input[1], rowsOutput, colsOutput, false);
		resized[2] = resize(input[2], rowsOutput, colsOutput, false);

		return resized;

	}

	/**
	 * bilinear resize to the given height and width; with keepRatio the width
	 * is derived from the height
	 */
	public static short[][] resize(short[][] input, int height, int width, boolean keepRatio) {

		if (input == null)
			return null;

		int rows = input.length;
		int cols = input[0].length;
		double unitStepHor = 1. / cols;
		double unitStepVer = 1. / rows;
		int rowsOut = height;
		int colsOut = width;

		// keep the aspect ratio by deriving the width from the height
		if (keepRatio)
			colsOut = (int) ((float) height / rows * cols);

		double stepHor = 1. / colsOut;
		double stepVer = 1. / rowsOut;

		short[][] output = new short[rowsOut][colsOut];

		for (int i = 0; i < rowsOut; i++) {

			// rowPos maps output row i to input row i*rows/rowsOut; with 100 rows to 30, i = 1
			// gives 3.333, so row 3 gets weight 0.667 and row 4 gets 0.333.
			double rowPos = i * stepVer / unitStepVer;
			int samplePosY = (int) Math.min(Math.floor(rowPos), rows);
			double rowWeight = 1 - (rowPos - samplePosY);
			for (int j = 0; j < colsOut; j++) {

				double colPos = j * stepHor / unitStepHor;
				int samplePosX = (int) Math.min(Math.floor(colPos), cols);
				double colWeight = colPos - samplePosX;
				double out = 0;

				// On the last input row or column there is no neighbour to blend with, so the
				// nearest sample is copied.
				if (samplePosY == rows - 1 || samplePosX == cols - 1) {
					out = input[samplePosY][samplePosX];
				} else {
					out = input[samplePosY + 1][samplePosX] * (1 - colWeight) * (1 - rowWeight)
							+ input[samplePosY + 1][samplePosX + 1] * colWeight * (1 - rowWeight)
							+ input[samplePosY][samplePosX] * (1 - colWeight) * rowWeight
							+ input[samplePosY][samplePosX + 1] * colWeight * rowWeight;
				}
				// The cast truncates the blended value toward zero.
				output[i][j] = (short) out;

			}
		}

		return output;

	}

	/**
	 * test code
	 */
	public static void main(String[] args) {
		// An all-zero 100 x 33 image at scale 0.3 prints rows:30 cols:9.
		short[][] m = new short[100][33];
		short[][] scaled = resize(m, 0.3);
		System.out.printf("rows:%d cols:%d", scaled.length, scaled[0].length);
	}

}
