/*
 * Keeps an ordered list of part locations; getPartLoc prints a message and returns null for an
 * index outside the list.
 */
package com.mitabex.cv.detection.partmodel;

import java.awt.Point;
import java.util.ArrayList;

public class LabelInfo {
	ArrayList<Point> partLocs = new ArrayList<Point>();
	
	
	public void addPartLoc(Point pt){
		this.partLocs.add(pt);
	}
	
	public Point getPartLoc(int index){
		if(index >= 0 && index <= partLocs.size() - 1)
			return partLocs.get(index);
		else{
			System.out.println("exceeds the bound");
			return null;
		}
	}
	
}
