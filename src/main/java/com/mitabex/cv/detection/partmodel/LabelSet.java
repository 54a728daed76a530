/*
 * Reads a text file of per-image part labels into a map keyed by image ID, so that part locations
 * can be looked up. Each line holds an ID followed by integer x,y pairs, and load must run before
 * any lookup.
 */
package com.mitabex.cv.detection.partmodel;

import com.mitabex.cv.utility.FileUtility;

import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;

public class LabelSet {

	//图片名 -> LabelInfo
	HashMap<String, LabelInfo> labelMap = new HashMap<String, LabelInfo>();
	
	public LabelInfo getLabelInfo(String fileID){
		return labelMap.get(fileID);
	}
	
	public void load(String fileName) throws IOException{
		ArrayList<String> lines = FileUtility.loadLines(new Configuration(), fileName);
		for(int i=0; i<lines.size(); i++){
			String line = lines.get(i);
			// Commas and semicolons both split tokens, so "7,10,20;30,40" gives ID "7" with points
			// (10,20) and (30,40).
			StringTokenizer tokenizer = new StringTokenizer(line, ",;");
			LabelInfo labelInfo = new LabelInfo();
			String fileID = tokenizer.nextToken();
			while(tokenizer.hasMoreTokens()){
				int x = Integer.parseInt(tokenizer.nextToken());
				// Coordinates are read in pairs, so an odd count makes this nextToken throw.
				int y = Integer.parseInt(tokenizer.nextToken());
				Point pt = new Point();
				pt.x = x;
				pt.y = y;
				labelInfo.addPartLoc(pt);
			}
			// A repeated ID replaces the earlier entry.
			labelMap.put(fileID, labelInfo);
		}
	}
	
	public void print(){				
		// Looks up the IDs "1" to "10" and prints the point at index 4 of each.
		for(int i = 1; i <= 10; i++){
			System.out.println();
			String fileID = String.format("%d", i);
			LabelInfo labelInfo = this.getLabelInfo(fileID);
			System.out.printf("\n%d %d", labelInfo.getPartLoc(4).x, labelInfo.getPartLoc(4).y);	
		}
		
		
	}
	
	public static void main(String[] args) throws IOException{
		LabelSet labelSet = new LabelSet();
		labelSet.load("/Users/user/Documents/images/trainning/label.txt");
		labelSet.print();
	}
}
