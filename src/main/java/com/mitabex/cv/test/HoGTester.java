/*
 * Loads one image, computes a histogram with calCellHoG over a square region of its gray lattice,
 * and prints each entry divided by the total so the printed values sum to 1.
 */
package com.mitabex.cv.test;

import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;

public class HoGTester {

	public static void main(String[] args) throws IOException {
		MyImage image=new MyImage();
		image.loadFromFile(new File("/Users/asmith/Documents/images/cell.png"));
		short[][][] content=image.getColorLattice();
		short[][] gray=image.getGLattice();
		System.out.println(content.length);
		// The square side is the smaller image dimension; for a 100x80 image cellSize is 80 and
		// the call gets 10, 10, 70, 70.
		int cellSize=Math.min(image.getCols(),image.getRows());
		double []hog=HoGOperator.calCellHoG(10, 10, cellSize-10, cellSize-10,9,gray);
		double sum=0;
		for(int i=0;i<hog.length;i++){
			sum+=hog[i];
		}
		// If every entry is zero, sum is 0 and each printed value is NaN.
		for(int i=0;i<hog.length;i++){
			System.out.printf(",%.4f", hog[i]/sum);
		}
	}

}
