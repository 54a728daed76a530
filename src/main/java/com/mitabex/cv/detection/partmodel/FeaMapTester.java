/*
 * Compares HoG features of two training images by sliding a 4x4-cell, 9-bin patch taken from the
 * second image's feature map over the first image's map and reporting the position with the
 * smallest Euclidean distance. It then prints paired 9-bin histograms computed directly from both
 * grayscale images for the same cell.
 */
package com.mitabex.cv.detection.partmodel;

import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;

public class FeaMapTester {
	/**
	 * Only a's length is iterated, so b must be at least that long.
	 */
	public static double dist(double[] a,double[] b){
		double euclid=0;
		for(int i=0;i<a.length;i++){
			euclid+=(a[i]-b[i])*(a[i]-b[i]);
		}
		return Math.sqrt(euclid);
	}

	public static void main(String[] args) throws IOException {
		MyImage train=new MyImage();
		train.loadFromFile(new File("/Users/demo/Documents/images/trainning/images5/1.jpg"));
		MyImage train2=new MyImage();
		train2.loadFromFile(new File("/Users/demo/Documents/images/trainning/images5/11.jpg"));

		FeatureMapExt map=new FeatureMapExt();
		map.extractFeaMap(train.getColorLattice());
		FeatureMapExt map2=new FeatureMapExt();
		map2.extractFeaMap(train2.getColorLattice());

		int num=0;
		int py2=2,px2=13;
		int partW=4;int partH=4;
		// Both patches are flattened by row, then column, then bin, so indices match between the
		// two vectors.
		double[] partFea=new double[9*partW*partH]; 
		double[] partFea2=new double[9*partW*partH];
		for(int i=py2;i<py2+partH;i++){
			for(int j=px2;j<px2+partW;j++){
				for(int o=0;o<9;o++){
					partFea2[num++]=map2.hogMap[i][j][o];
				}
			}
		}
		
		int tx=0;int ty=0;
		double bestDist=65535;
		for(int i=1;i<map.getFeaMapRows()-1-partH;i++){
			for(int j=1;j<map.getFeaMapCols()-1-partW;j++){
				num=0;
				for(int k1=0;k1<partH;k1++){
					for(int k2=0;k2<partW;k2++){
						for(int o=0;o<9;o++){
							partFea[num++]=map.hogMap[i+k1][j+k2][o];
						}
							
					}
				}
				double tempDist=dist(partFea, partFea2);
				// Strict comparison keeps the earliest scan position on ties.
				if(tempDist<bestDist){
					bestDist=tempDist;
					ty=i;tx=j;
				}
				System.out.printf("\ndist:%.4f",dist(partFea, partFea2));
			}
		}
		System.out.printf("\nrow:%d,col:%d,dist:%.4f\n",ty,tx,bestDist);
		
		double[] hog1=HoGOperator.calCellHoG(20, 20, 30,30, 9,train.getGrayLattice());
		double[] hog2=HoGOperator.calCellHoG(20, 20, 30, 30, 9, train2.getGrayLattice());
		System.out.println();
		for(int i=0;i<9;i++){
			System.out.printf("<%.4f:%.4f>,",hog1[i],hog2[i]);
		}

	}

}
