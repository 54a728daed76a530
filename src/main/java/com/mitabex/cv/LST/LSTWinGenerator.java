/*
 * Declares two int fields and a window method that returns null.
 */
package com.mitabex.cv.LST;

import java.util.ArrayList;

public class LSTWinGenerator {
	
	int xxBox;
	
	int cellSize;

	 public ArrayList<Rectangle> genWins(int winNum,int hogCellSize,int rowCells,int colCells){
		 return null;
	 }
}
