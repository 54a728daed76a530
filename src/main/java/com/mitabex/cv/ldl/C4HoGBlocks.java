/*
 * Keeps a growing list of random rectangles generated inside a region by rejection sampling, and
 * prints them one per line as top, left, bottom, right.
 */
package com.mitabex.cv.ldl;

import java.util.ArrayList;

public class C4HoGBlocks {
	ArrayList<C4HoGBlock> blocks;
	
	public C4HoGBlocks(){
		blocks = new ArrayList<C4HoGBlock>();
	}
	
	public void genBlocks(int top, int left, int bottom, int right,
			int minHeight, int maxHeight, int minWidth, int maxWidth, int blockNum){
		int count = 0;
		
		while(count < blockNum){
			int btop = top + (int)(Math.random() * (bottom - top));
			int bleft = left + (int)(Math.random() * (right - left));
			// Heights fall between minHeight and maxHeight minus one because the cast truncates,
			// so equal bounds always give minHeight; widths follow the same rule.
			int bheight = minHeight + (int)((maxHeight - minHeight) * Math.random());
			int bwidth = minWidth + (int) ((maxWidth - minWidth)*Math.random());
			// Rectangles that cross bottom or right are redrawn, so the region must fit a
			// minimum-size rectangle for the loop to finish.
			if(btop +bheight > bottom || bleft + bwidth > right){
				continue;
			}
			else{
				C4HoGBlock block = new C4HoGBlock();
				block.top = btop;
				block.left = bleft;
				block.bottom = btop+bheight;
				block.right  = bleft+bwidth;
				blocks.add(block);
				count++;
			}
		}
	}
	
	public void print(){
		for(int i = 0; i < blocks.size(); i++){
			C4HoGBlock block = blocks.get(i);
			System.out.printf("\n%d,%d,%d,%d", block.top, block.left, block.bottom, block.right);
		}
	}
}
