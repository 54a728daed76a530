/*
 * Decodes an image from a file or URL into per-pixel grids of doubles, one for luminance and one
 * for RGB, both indexed [row][column] and sized by image height and width. Both load methods run
 * the same steps, replacing rows, cols and both grids, so every getter reflects only the latest
 * load. The gray and color getters return the stored grids themselves, while the per-channel
 * getters build fresh copies.
 */
package com.midadex.isimilar.util;

import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

public class MyImage {
	/**
	 * Each cell is a weighted sum of red, green and blue whose weights add to 1, so values stay
	 * within 0 to 255.
	 */
	double[][] grayLattice = null;
	double[][][] colorLattice = null;
	int rows = 0;
	int cols = 0;

	public int getRows() {
		return rows;
	}

	public int getCols() {
		return cols;
	}

	/**
	 * Only colorLattice decides this; it stays null until a load method has allocated it.
	 */
	public boolean isEmpty() {
		if (colorLattice == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each row begins with a newline and holds gray values rounded to whole numbers; before any
	 * load rows is 0 and the result is the empty string.
	 */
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

	public boolean loadFromFile(File imageFile) throws IOException {
		BufferedImage image = ImageIO.read(imageFile);
		cols = image.getWidth();
		rows = image.getHeight();
		int[] pixels = new int[cols * rows];
		this.grayLattice = new double[rows][cols];
		this.colorLattice = new double[rows][cols][3];
		// The scansize of cols fills pixels row by row, so index i maps to row i/cols and column
		// i%cols; with cols=4, i=9 lands at row 2, column 1.
		PixelGrabber pg=new PixelGrabber(image,0,0,cols,rows,pixels,0,cols);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
			throw new IOException("read pixels failed",e);
		}
	 for(int i=0;i<pixels.length;i++){
		 	int pixel=pixels[i];
		 	// Example: pixel 0xFF102030 gives R=16, G=32, B=48 and gray 3.40+22.89+3.46≈29.75,
		 	// which toString prints as 30; the alpha byte is masked away.
		 	grayLattice[i/cols][i%cols]=0.212671*(((pixel>>16)&0xFF))+
		 			0.715160*(((pixel>>8)&0xFF))+
		 			0.072169*(((pixel)&0xFF));
		 	colorLattice[i/cols][i%cols][0]=((pixel>>16)&0xFF);//R
		 	colorLattice[i/cols][i%cols][1]=((pixel>>8)&0xFF);//G
		 	colorLattice[i/cols][i%cols][2]=((pixel)&0xFF);//B
		 }
		return true;
	}
	public void loadFromURL(String imageUrl) throws IOException{
		BufferedImage	image = ImageIO.read(new URL(imageUrl));
			cols = image.getWidth();
			rows = image.getHeight();
			int[] pixels = new int[cols * rows];
			this.grayLattice = new double[rows][cols];
			this.colorLattice = new double[rows][cols][3];
			PixelGrabber pg=new PixelGrabber(image,0,0,cols,rows,pixels,0,cols);
			try {
				pg.grabPixels();
			} catch (InterruptedException e) {
				throw new IOException("read pixels failed",e);
			}
			for(int i=0;i<pixels.length;i++){
				int pixel=pixels[i];
				grayLattice[i/cols][i%cols]=0.212671*(((pixel>>16)&0xFF))+
						0.715160*(((pixel>>8)&0xFF))+
						0.072169*(((pixel)&0xFF));
				colorLattice[i/cols][i%cols][0]=((pixel>>16)&0xFF);//R
				colorLattice[i/cols][i%cols][1]=((pixel>>8)&0xFF);//G
				colorLattice[i/cols][i%cols][2]=((pixel)&0xFF);//B
			}
	}
	public void resize(int rows, int cols) {
	}

	public double[][] getGrayLattice() {
		return this.grayLattice;
	}

	public double[][] getRLattice() {
		return channelLattice(0);
	}

	public double[][] getGLattice() {
		return channelLattice(1);
	}

	public double[][] getBLattice() {
		return channelLattice(2);
	}

	/**
	 * Copies one channel into a new array so callers can change it without touching colorLattice;
	 * before any load rows and cols are 0 and an empty array comes back.
	 */
	private double[][] channelLattice(int channel) {
		double[][] plane = new double[rows][cols];
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				plane[i][j] = this.colorLattice[i][j][channel];
			}
		}
		return plane;
	}

	public double[][][] getColorLattice() {
		return this.colorLattice;
	}

	public static void main(String args[]) throws IOException {
		MyImage image = new MyImage();
		image.loadFromURL("http://www.google.com/images/nav_logo29.png");
		System.out.println(image);
	}
}
