/*
 * Test helpers for HoG features. fillOri and disp render a HoG vector as a grid of cells, each
 * showing the stroke of its strongest orientation, and print the grid as matrix-assignment text.
 * clusterTest computes a pyramid HoG for each image under a folder, adds the images to one
 * Cluster, splits it, and prints the image paths of each sub-cluster.
 */
package com.mitabex.cv.graphpartion;

import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.cluster.Cluster;
import com.mitabex.cv.cluster.Point;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PreTester {
	/**
	 * 按方向在格子中画线
	 * @param mapCell
	 * @param ori
	 */
	public static void fillOri(short[][] mapCell,int ori,short intensitity){
		int h=mapCell.length;
		int w=mapCell[0].length;
		int x0=h/2;
		int y0=w/2;
		// The orientation index maps to the angle ori*π/9. For example, on an 8×8 cell, ori 0
		// gives tan 0, so every column writes row x0=4 and draws a horizontal stroke.
		double dtha=ori/9.0*Math.PI;
		for(int i=0;i<w;i++){
			int tx=i-y0;
			int ty=(int)(Math.tan(dtha)*tx);
			ty=x0-ty;
			// At steep angles ty falls outside the cell, and those columns are skipped, so the
			// stroke can be short or a single pixel.
			if(ty<0||ty>=h){
				continue;
			}
			//mapcell first is for row[y], second is for column x
			mapCell[ty][i]=intensitity;
		}
	}
	
	public static void disp(double[] hog,int cellSize,int h,int w,int Ori){
		
		double min=65535;
		double max=-65535;
		for(int i=0;i<hog.length;i++){
			if(hog[i]>max){
				max=hog[i];
			}
			if(hog[i]<min){
				min=hog[i];
			}
		}
		double range=max-min;
		double tw=range/10.0;
		short[][] hogmap=new short[h*cellSize][w*cellSize];
		int start=0;
		//所有格子各方向最大值的集合
		for(int r=0;r<h;r++){
			for(int c=0;c<w;c++){
				//画每个格子
				short best=-255;
				int beOri=0;
				short[][] mapCell=new short[cellSize][cellSize];
				for(int ori=0;ori<Ori;ori++){
					// hog holds Ori consecutive bins per cell, with cells in row-major order. Each
					// bin is scaled into 0..250: with min 0 and max 1, a value of 0.5 gives
					// 5*25=125. Only the best-scoring orientation is drawn.
					short tval=(short) (((hog[start]-min)/tw)*25);
					if(tval>best){
						best=tval;
						beOri=ori;
					}
					start++;
				}
				fillOri(mapCell, beOri, best);
				for(int i=cellSize*r;i<cellSize*(r+1);i++){
					for(int j=cellSize*c;j<cellSize*(c+1);j++){
						hogmap[i][j]=mapCell[i-cellSize*r][j-cellSize*c];
					}
				}
			}
		}
		for(int x=0;x<hogmap.length;x++){
			System.out.println();
			for(int y=0;y<hogmap[0].length;y++){
				// The output uses matrix-assignment syntax with 1-based indices.
				System.out.printf("A(%d,%d)=%d;",x+1,y+1,hogmap[x][y]);
			}
		}
	}
	
	public static void clusterTest() throws IOException{
		//testCluster
		ArrayList<String> paths=new ArrayList<String>();
		String dir="/Users/sampleuser/VOC/bird";
		DirVistor.listImgFiles(dir, paths);
		int hogVD=6*6*4*4;
		hogVD=765;
		Cluster root=new Cluster(hogVD);
		for(int r=0;r<paths.size();r++){
			String path=paths.get(r);
			MyImage img=new MyImage();
			img.loadFromFile(new File(path));
			short[][] pixs=img.getGrayLattice();
			double[] hog=HoGOperator.calPyramidHoG(4, 9, pixs);
			Point p=new Point(hogVD);
			p.setAttr(path);
			p.setVector(hog);
			root.addPoint(p);
		}
		root.splitCluster(20, 0.001);
		ArrayList<Cluster> subs=root.getSubClusters();
		for(Cluster sub:subs){
			ArrayList<Point> ps=sub.getPoints();
			System.out.println("------------------");
			for(Point p:ps){
				System.out.println(p.getAttr());
			}
		}
	}
	
	public static void main(String args[]) throws IOException{
		clusterTest();
	}

}
