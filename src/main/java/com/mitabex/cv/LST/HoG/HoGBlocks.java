/*
 * Lays out a grid of equal-size rectangular blocks over an image area, each split into cells, and
 * writes or reads the block bounds as comma-separated text through FileUtility and a Hadoop
 * Configuration. genBlocks builds the grid row by row. save writes one line per block, and load
 * rebuilds blocks from those lines, creating their cells again. main runs that round trip and
 * prints the cell bounds before and after it.
 */
package com.mitabex.cv.LST.HoG;

import com.mitabex.cv.utility.FileUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;

public class HoGBlocks {
    ArrayList<HoGBlock> blocks = new ArrayList<HoGBlock>();
    public HoGBlocks(){
    }

    public void addBlock(HoGBlock block){
        blocks.add(block);
    }

    public static HoGBlocks genBlocks(int height, int width, int blockHeight,
                               int blockWidth, int rowCells, int colCells, int rowBlocks, int colBlocks){
            HoGBlocks blocks = new HoGBlocks();
        // Step sizes spread the blocks so the last one ends near the far edge, with inclusive
        // bounds. With main's values, (160-32+1)/15 gives rowStep 8, so tops run from 0 to 112 and
        // the last bottom is 143; (96-32+1)/7 gives colStep 9, so lefts run from 0 to 54. A zero
        // rowBlocks or colBlocks makes this integer division throw.
        int rowStep = (height-blockHeight+1)/rowBlocks;
        int colStep = (width-blockWidth+1)/colBlocks;

        for(int i=0;i<rowBlocks;i++) {
            for (int j=0;j<colBlocks;j++) {
                HoGBlock block = new HoGBlock();
                int blockTop = i*rowStep;
                int blockLeft = j*colStep;
                int blockBottom = blockTop+blockHeight-1;
                int blockRight = blockLeft+blockWidth-1;
                block.top = blockTop;
                block.left = blockLeft;
                block.bottom = blockBottom;
                block.right = blockRight;
                block.genCells(rowCells, colCells);
                blocks.blocks.add(block);
            }
        }

        return blocks;

    }

    /**
     * Only block bounds are written, one top,left,bottom,right line per block in list order; cells
     * are not stored.
     */
    public void save(Configuration conf, String fileName) throws IOException{
        ArrayList<String> lines = new ArrayList<String>();
        for (int i=0;i<blocks.size();i++){
            HoGBlock block = blocks.get(i);
            String line = String.format("%d,%d,%d,%d",block.top,block.left,block.bottom,block.right);
            lines.add(line);
        }
        FileUtility.saveLinesToFile(conf, fileName, lines);
    }

    /**
     * Each line must hold four comma-separated integers, or the tokenizer or parseInt throws.
     * Cells are always rebuilt as 2 by 2, and new blocks are appended to any already held.
     */
    public void load(Configuration conf, String fileName) throws IOException{
        ArrayList<String> lines = FileUtility.loadLines(conf, fileName);
        for(int i=0;i<lines.size();i++){
            HoGBlock block = new HoGBlock();
            String line = lines.get(i);
            StringTokenizer tokenizer = new StringTokenizer(line,",");
            int top = Integer.parseInt(tokenizer.nextToken());
            int left = Integer.parseInt(tokenizer.nextToken());
            int bottom = Integer.parseInt(tokenizer.nextToken());
            int right = Integer.parseInt(tokenizer.nextToken());
            block.setPos(top, left, bottom, right);
            block.genCells(2,2);
            blocks.add(block);
        }
    }

    /**
     * Prints the bounds of every cell, not of the blocks, walking the blocks in list order.
     */
    public void print(){

        for(HoGBlock block:blocks){
            for(HoGCell cell:block.cells){
                System.out.printf("\ntop:%d left:%d, bottom:%d, right:%d",
                        cell.top,cell.left, cell.bottom, cell.right);
            }
        }
    }

    public static void main(String[] args) throws IOException{

        HoGBlocks blocks = HoGBlocks.genBlocks(160,96,32,32,2,2,15,7);
        blocks.print();
        System.out.println("---------");
        blocks.save(new Configuration(), "/Users/user_a/blocks.data");
        HoGBlocks blocks2 = new HoGBlocks();
        blocks2.load(new Configuration(),"/Users/user_a/blocks.data");
        blocks2.print();
    }
}
