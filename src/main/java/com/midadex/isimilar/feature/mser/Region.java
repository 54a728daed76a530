package com.midadex.isimilar.feature.mser;

import java.util.ArrayList;
import java.util.HashSet;

//a node of the tree of connected regions
public class Region {

	public int  parent;  					//index of its parent node
	public int  index;   					//index in the pixval array; this is the node id in the tree
	public int 	value;					//represents the gray level of the stable ExMSER
	public int  area;	 					//evolution process information used in MSERDetection
	public int 	area_top;				//evolution process information used in MSERDetection
	public int	area_bot;				//evolution process information used in MSERDetection
	public float variation;				//evolution process information used in MSERDetection
	public int	maxstable;				//evolution process information used in MSERDetection
	public double moment[] = new double[7];	//moment feature
	public long covar[][] = new long[2][2];	//covariance
	public double siftFeat[] = null;		//store the sift feature of that region
	boolean siftAvailable = false;			//means whether the sift feature for this region is extracted already
	public int centroidX;
	public int centroidY;
	public int lemda1;
	public int lemda2;		
	ArrayList<Region> children = new ArrayList<Region>();  	//store the child nodes
	ArrayList<Integer> pixels = new ArrayList<Integer>();	//store the contained pixel indices for the current node
	public HashSet<Integer> contour = new HashSet<Integer>();
	
	public ArrayList<Integer> getContainedPixels(){
		ArrayList<Integer> pixelsReturn = new ArrayList<Integer>();
		
		for(Integer pixIndex : pixels){
			pixelsReturn.add(pixIndex);
		}
		
		for(Region child : children){
			for(Integer index : child.getContainedPixels()){
				pixelsReturn.add(index);
			}
		}
		return pixelsReturn;
	}
	
	public double momentDist(Region region2){
		double dist = 0;
		for(int i=0;i<7;i++)
			dist += (moment[i]-region2.moment[i])*(moment[i]-region2.moment[i]);
		dist = Math.sqrt(dist);
		return dist;
	}
	
	public double siftDist(Region region2){
		double dist = 0;
		for(int i=0;i<128;i++)
			dist += (siftFeat[i]-region2.siftFeat[i])
					*(siftFeat[i]-region2.siftFeat[i]);
		dist = Math.sqrt(dist);
		return dist;
	}
	
	public double totalDist(Region region2){
		return momentDist(region2)+siftDist(region2);
	}
}
