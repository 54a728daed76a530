/*
 * Draws random HoG blocks inside an inclusive pixel rectangle by rejection sampling and returns
 * them in a new list. main prints 500 such blocks for one fixed region.
 */
package com.mitabex.cv.ldl;

import java.util.ArrayList;

public class BlockGenerator {
	
	public static ArrayList<HoGBlock> genHoGBlocks(
			int top, int left, int bottom, int right, int cellSize,
			int maxCellRows, int maxCellCols,
			int blockNum){
		ArrayList<HoGBlock> blocks = new ArrayList<HoGBlock>();
		int width  = right - left + 1;
		int height = bottom - top + 1;
		
		int count = 0;
		while(count < blockNum){
			int bTop = top + (int) (Math.random() * (height));
			int bLeft = left + (int)(Math.random()*(width));
			// Draws a value from 0 to maxCellRows and raises 0 to 1, so one row comes up twice as
			// often as any other count; columns are drawn the same way.
			int cellRows = Math.max(((int)(Math.random() * (maxCellRows +1))), 1);
			int cellCols = Math.max(((int)(Math.random() * (maxCellCols +1))), 1);
			int bBottom = cellRows * cellSize + bTop;
			int bRight  = cellCols * cellSize + bLeft;
			// For example, in main, bTop 140 with 2 cells of 8 gives bBottom 156 > 150, so the
			// draw is discarded and retried.
			if(bBottom > bottom || bRight > right){
				continue;
			}
			HoGBlock block = new HoGBlock();
			block.top = bTop;
			block.left = bLeft;
			block.cellSize = cellSize;
			block.cellRows = cellRows;
			block.cellCols = cellCols;
			blocks.add(block);
			count ++;
		}
		return blocks;
	}
	
	public static void main(String args[]){
		ArrayList<HoGBlock> blocks = BlockGenerator.genHoGBlocks(
				22, 22, 150, 150, 8, 4, 4, 500);
		for(HoGBlock block: blocks){
			System.out.println(block);
		}
	}
}
