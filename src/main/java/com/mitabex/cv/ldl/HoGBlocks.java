/*
 * Holds a list of HoGBlock objects, which can be filled one at a time with add or all at once by
 * genBlocks through BlockGenerator.
 */
package com.mitabex.cv.ldl;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;

/**
 * 代表一个hog 块集合
 */
public class HoGBlocks {
	ArrayList<HoGBlock> blocks = new ArrayList<HoGBlock>();
	public void add(HoGBlock block){
		blocks.add(block);
	}
	public void loadHoGBlock(InputStream input){
		InputStreamReader reader = new InputStreamReader(input);
		BufferedReader buffer = new BufferedReader(reader);
		
	}
	public void loadHoGBlock(Configuration conf,String filePathName){
		
	}
	/**
	 * Returns the live list rather than a copy, so changes made through it affect this set.
	 */
	public ArrayList<HoGBlock> getBlocks() {
		return blocks;
	}
	/**
	 * Replaces the whole list, so blocks added earlier with add are lost.
	 */
	public void genBlocks(int top, int left, int bottom, int right, int cellSize,int maxCellRows,int maxCellCols,int blockNum){
		blocks = BlockGenerator.genHoGBlocks(top, left,bottom,right , cellSize, maxCellRows, maxCellCols, blockNum);
	}
	public void print(){
		for (int i = 0; i < blocks.size(); i++) {
			HoGBlock block = blocks.get(i);
			// Each block is written as "top,left,cellRows,cellCols" after a newline, so the output
			// starts with a blank line and has no final newline.
			System.out.printf("\n%d,%d,%d,%d",block.top,block.left,block.cellRows,block.cellCols);
		}
	}
}
