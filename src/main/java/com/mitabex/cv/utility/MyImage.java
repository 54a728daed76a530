/*
 * Loads an image through ImageIO from a stream, file or URL and unpacks each packed ARGB pixel
 * from PixelGrabber into short lattices: a gray lattice, a color lattice indexed
 * [channel][row][col], and, for stream and file loads, an alpha lattice. Each loader sets rows and
 * cols, which toString relies on, so a load must come before printing or reading lattices. The
 * static helpers work on bare arrays: rgb2Gray weights three planes into one, pad grows a one- or
 * three-plane image with mirrored borders, and writeImage packs three planes back into an RGB PNG.
 */
package com.mitabex.cv.utility;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

public class MyImage {

	short[][] grayLattice = null;
	/**
	 * Indexed [channel][row][col]; stays null until a load succeeds, which is what isEmpty tests.
	 */
	short[][][] colorLattice = null;
	/**
	 * Filled only by loadFromStream and loadFromFile, from bits 24-31 of each pixel.
	 */
	short[][] alpha = null;
	int rows = 0, cols = 0;
	/**
	 * Stream and file loads set this to true when the color model has alpha; nothing here sets it
	 * back to false.
	 */
	boolean hasAlphaChannel = false;
	ColorModel colorModel = null;

	public int getRows() {
		return rows;
	}

	public int getCols() {
		return cols;
	}

	public boolean hasAlphaChannel() {

		return hasAlphaChannel;
	}

	public boolean isEmpty() {
		if (colorLattice == null)
			return true;
		return false;
	}

	/**
	 * Translate the color image into a gray one
	 */
	public static short[][] rgb2Gray(short[][][] image) {
		// Dimensions come from plane 0, so planes 1 and 2 must be at least as large.
		int rows = image[0].length;
		int cols = image[0][0].length;
		short[][] gray = new short[rows][cols];

		for (int i = 0; i < rows; i++) {

			for (int j = 0; j < cols; j++) {

				// The weights sum to 1, so inputs in 0..255 stay in 0..255; for example
				// (200,100,50) gives 60+59+5.5 = 124.5, which the cast truncates to 124.
				gray[i][j] = (short) (image[0][i][j] * 0.3 + image[1][i][j] * 0.59 + image[2][i][j] * 0.11);

			}

		}

		return gray;
	}

	/**
	 * pad the image with the specified margins, mirroring the pixels at the
	 * borders
	 */
	public static short[][] pad(short[][] input, int topMargin, int leftMargin, int bottomMargin, int rightMargin) {

		int height = input.length;
		int width = input[0].length;
		int newRows = height + topMargin + bottomMargin;
		int newCols = width + leftMargin + rightMargin;
		short[][] padded = new short[newRows][newCols];

		for (int i = 0; i < newRows; i++) {

			for (int j = 0; j < newCols; j++) {

				int rowInOrigin = 0, colInOrigin = 0;
				// Above the top, row i maps to topMargin - i, so with topMargin 2 padded rows 0
				// and 1 copy source rows 2 and 1 and the edge row is not repeated. Below the
				// bottom, with height 5 and topMargin 2, padded row 7 maps to 10+2-7-2 = 3.
				// Columns follow the same rule.
				if (i < topMargin) {
					rowInOrigin = topMargin - i;
				} else if (i >= topMargin + height) {
					rowInOrigin = 2 * height + topMargin - i - 2;
				} else {
					rowInOrigin = i - topMargin;
				}

				if (j < leftMargin) {
					colInOrigin = leftMargin - j;
				} else if (j >= leftMargin + width) {
					colInOrigin = 2 * width + leftMargin - j - 2;
				} else {
					colInOrigin = j - leftMargin;
				}

				// When a top or left margin reaches height or width, the index falls outside the
				// source; the message is printed and the read just below then throws
				// ArrayIndexOutOfBoundsException.
				if (rowInOrigin >= height || colInOrigin >= width) {
					System.out.println("image is too small relative to the filter!");
				}

				padded[i][j] = input[rowInOrigin][colInOrigin];

			}
		}

		return padded;
	}

	/**
	 * Pad a three channel image with the specified margins, mirroring the
	 * pixels at the borders
	 */
	public static short[][][] pad(short[][][] input, int topMargin, int leftMargin, int bottomMargin, int rightMargin) {

		int height = input[0].length;
		int width = input[0][0].length;
		int newRows = height + topMargin + bottomMargin;
		int newCols = width + leftMargin + rightMargin;
		short[][][] padded = new short[3][newRows][newCols];

		// Same mirroring as the single-plane pad, with one index mapping shared by planes 0, 1 and
		// 2.
		for (int i = 0; i < newRows; i++) {
			for (int j = 0; j < newCols; j++) {
				int rowInOrigin = 0, colInOrigin = 0;
				if (i < topMargin) {
					rowInOrigin = topMargin - i;
				} else if (i >= topMargin + height) {
					rowInOrigin = 2 * height + topMargin - i - 2;
				} else {
					rowInOrigin = i - topMargin;
				}

				if (j < leftMargin) {
					colInOrigin = leftMargin - j;
				} else if (j >= leftMargin + width) {
					colInOrigin = 2 * width + leftMargin - j - 2;
				} else {
					colInOrigin = j - leftMargin;
				}

				if (rowInOrigin >= height || colInOrigin >= width) {
					System.out.println("image is too small relative to the filter!");
				}
				padded[0][i][j] = input[0][rowInOrigin][colInOrigin];
				padded[1][i][j] = input[1][rowInOrigin][colInOrigin];
				padded[2][i][j] = input[2][rowInOrigin][colInOrigin];
			}
		}

		return padded;
	}

	@Override
	public String toString() {
		String output = new String();
		// Only the gray lattice is printed, one text line per row, each row preceded by a newline.
		for (int i = 0; i < rows; i++) {
			output += "\n";
			for (int j = 0; j < cols; j++) {
				output += String.format("%d ", grayLattice[i][j]);
			}
		}
		return output;
	}

	public boolean loadFromStream(InputStream input) throws IOException {

		BufferedImage image = ImageIO.read(input);
		// ImageIO returns null when no reader recognizes the data; this returns false before any
		// field is changed.
		if (image == null)
			return false;
		if (image.getColorModel().hasAlpha())
			hasAlphaChannel = true;
		cols = image.getWidth();
		rows = image.getHeight();
		int[] pixels = new int[cols * rows];
		grayLattice = new short[rows][cols];
		colorLattice = new short[3][rows][cols];
		alpha = new short[rows][cols];
		// With offset 0 and scansize cols, PixelGrabber writes pixel (x,y) at y*cols+x in default
		// ARGB, so i/cols is the row and i%cols the column.
		PixelGrabber pg = new PixelGrabber(image, 0, 0, cols, rows, pixels, 0, cols);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
			// An interrupt is rethrown as IOException, leaving the new lattices allocated but
			// unfilled.
			throw new IOException("read pixels failed", e);
		}
		for (int i = 0; i < pixels.length; i++) {
			int pixel = pixels[i];
			// TODOcheck out the actual colorLattice values provided by
			// PixelGrabber. The implementation of ColorSpace might vary.
			grayLattice[i / cols][i % cols] = (short) ((((pixel >> 16) & 0xff) * 0.3) + (((pixel >> 8) & 0xff) * 0.59)
					+ (((pixel >> 0) & 0xff) * 0.11));
			// Under the default ARGB layout, planes 0, 1 and 2 hold red, green and blue.
			colorLattice[0][i / cols][i % cols] = (short) ((pixel >> 16) & 0xff);
			colorLattice[1][i / cols][i % cols] = (short) ((pixel >> 8) & 0xff);
			colorLattice[2][i / cols][i % cols] = (short) ((pixel >> 0) & 0xff);
			alpha[i / cols][i % cols] = (short) ((pixel >> 24) & 0xff);
		}
		return true;

	}

	/**
	 * Transform the short array into an image and store it as a PNG file
	 */
	public static void writeImage(short[][][] content, String pathName) {

		if (content == null)
			return;

		try {
			int rows = content[0].length;
			int cols = content[0][0].length;
			BufferedImage imageOut = new BufferedImage(cols, rows, BufferedImage.TYPE_INT_RGB);
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {

					// Plane values are expected in 0..255; for example (255,128,0) packs to
					// 255*65536+128*256 = 0xFF8000, while larger values spill into the
					// neighbouring channel's bits.
					int rgb = content[0][i][j] * 256 * 256 + content[1][i][j] * 256 + content[2][i][j];
					rgb |= 0xFF << 24;
					imageOut.setRGB(j, i, rgb);
				}
			}

			ImageIO.write(imageOut, "PNG", new File(pathName));

		} catch (IOException e) {
			// Write failures are printed rather than thrown, so the caller gets no signal.
			e.printStackTrace();
		}

	}

	public boolean loadFromFile(File imageFile) throws IOException {

		BufferedImage image = null;

		try {
			image = ImageIO.read(imageFile);
		} catch (IllegalArgumentException e) {
			System.out.println(e);
			return false;
		}

		if (image == null)
			return false;

		if (image.getColorModel().hasAlpha())
			hasAlphaChannel = true;

		cols = image.getWidth();
		rows = image.getHeight();
		int[] pixels = new int[cols * rows];
		grayLattice = new short[rows][cols];
		colorLattice = new short[3][rows][cols];
		alpha = new short[rows][cols];
		PixelGrabber pg = new PixelGrabber(image, 0, 0, cols, rows, pixels, 0, cols);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
			throw new IOException("read pixels failed", e);
		}
		for (int i = 0; i < pixels.length; i++) {
			int pixel = pixels[i];
			// TODOcheck out the actual colorLattice values provided by
			// PixelGrabber. The implementation of ColorSpace might vary.
			grayLattice[i / cols][i % cols] = (short) ((((pixel >> 16) & 0xff) * 0.3) + (((pixel >> 8) & 0xff) * 0.59)
					+ (((pixel >> 0) & 0xff) * 0.11));
			colorLattice[0][i / cols][i % cols] = (short) ((pixel >> 16) & 0xff);
			colorLattice[1][i / cols][i % cols] = (short) ((pixel >> 8) & 0xff);
			colorLattice[2][i / cols][i % cols] = (short) ((pixel >> 0) & 0xff);
			alpha[i / cols][i % cols] = (short) ((pixel >> 24) & 0xff);
		}

		return true;
	}

	public void loadFromURL(String imageUrl) throws IOException {

		// Neither the alpha lattice nor hasAlphaChannel is touched here, so both keep whatever an
		// earlier load left.
		BufferedImage image = ImageIO.read(new URL(imageUrl));
		cols = image.getWidth();
		rows = image.getHeight();
		int[] pixels = new int[cols * rows];
		grayLattice = new short[rows][cols];
		colorLattice = new short[3][rows][cols];
		PixelGrabber pg = new PixelGrabber(image, 0, 0, cols, rows, pixels, 0, cols);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
			throw new IOException("read pixels failed", e);
		}
		for (int i = 0; i < pixels.length; i++) {
			// Gray uses weights 0.212671, 0.71516 and 0.072169 here rather than the 0.3, 0.59 and
			// 0.11 used by the other loaders; pure green 255 gives 182 here and 150 there.
			int pixel = pixels[i];
			// TODOcheck out the actual colorLattice values provided by
			// PixelGrabber. The implementation of ColorSpace might vary.
			grayLattice[i / cols][i % cols] = (short) ((((pixel >> 16) & 0xff) * 0.212671)
					+ (((pixel >> 8) & 0xff) * 0.71516) + (((pixel >> 0) & 0xff) * 0.072169));
			colorLattice[0][i / cols][i % cols] = (short) ((pixel >> 16) & 0xff);
			colorLattice[1][i / cols][i % cols] = (short) ((pixel >> 8) & 0xff);
			colorLattice[2][i / cols][i % cols] = (short) ((pixel >> 0) & 0xff);
		}

	}

	public void resize(int rows, int cols) {

	}

	public short[][] getGrayLattice() {
		return grayLattice;
	}

	/**
	 * The plane getters return the stored arrays, so edits change this image, and they throw
	 * NullPointerException before a load.
	 */
	public short[][] getRLattice() {
		return colorLattice[0];
	}

	public short[][] getGLattice() {
		return colorLattice[1];
	}

	public short[][] getBLattice() {
		return colorLattice[2];
	}

	public short[][][] getColorLattice() {
		return colorLattice;
	}

	/**
	 * test code
	 */
	public static void main(String[] args) throws IOException {

		// Loads an image over the network and prints its gray lattice as text.
		MyImage image = new MyImage();
		image.loadFromURL("http://www.google.com/images/nav_logo29.png");
		System.out.println(image);

	}

}
