package com.mitabex.cv.feature.mser;

import java.util.ArrayList;
import java.util.List;

public class ExtremeRegion{
	public int regionID;
	public static int regionCount = 0;

	public float variation = 0;
	public boolean cleaned = false;
	public boolean maxstable = false;
	public  int areaTop;
	public  int areaBot;
	public  int value;
	public List<ExtremeRegion> children = new ArrayList<ExtremeRegion> ();
	public List<PixelExt> pixels = new ArrayList<PixelExt>();
	public List<PixelExt> contour = new ArrayList<PixelExt>();
	public ExtremeRegion parent = null;
	public ExtremeRegion root = null;
	public int area = 0;
	public boolean valid = true;
	
	// counts regions up the parent chain until a self-parented root
	public int getPathLen(){
		int length = 1;
		
		for(ExtremeRegion node = this; node.parent != node; node = node.parent){
			length++;
		}
		
		return length;
		
	}
	public ArrayList<Integer> getContainedPixels(){
		
		ArrayList<Integer> pixelsReturn = new ArrayList<Integer>();
		//if leave, just return pixelsReturn
		//if not a leave node, return pixelsReturn concat children's containedPixels returns
		for(PixelExt pix : pixels){
			pixelsReturn.add(new Integer(pix.index));
		}
		
		for(ExtremeRegion child : children){
			for(Integer index: child.getContainedPixels()){
				pixelsReturn.add(index);
			}
		}
		
		return pixelsReturn;
		
	}
	
	public ExtremeRegion(){
		regionID = regionCount++;
	}
}
