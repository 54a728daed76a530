/*
 * Checks how often SIFT descriptors from two images land in the same dictionary-tree node. main
 * first prints the Euclidean distance between two synthetic 128-value points. It then loads a tree
 * from the file in args[0] and loops on console input. For each named image pair it prints the
 * descriptor distance and tree path of every cross-image feature pair whose lookups return the
 * same node ID.
 */
package com.midadex.isimilar.test;

import com.midadex.isimilar.Image;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.feature.ImSiftFeature;
import com.midadex.isimilar.feature.SiftFeaExtractor;
import com.midadex.isimilar.index.SimpDict;
import com.midadex.isimilar.index.dict.DictTree;
import com.midadex.isimilar.index.dict.DictTreeBuilder;
import com.midadex.isimilar.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Scanner;
import java.util.StringTokenizer;

public class CollideTester {
	/**
	 * Fills point1 with random values in [0,1) scaled by 1/128. point2 gets off added at even
	 * indices and subtracted at odd ones. Both arrays need at least 128 slots.
	 */
	public static void genPoints(double[] point1, double point2[], double off){
		double sum = 0.0;
		for(int i=0;i<128;i++){
			point1[i] = Math.random();
			sum +=point1[i];
		}
		for(int i=0;i<128;i++){
			point1[i] /= (128);
		}
		for(int i=0;i<128;i++){
			if(i%2==0){
				point2[i] = point1[i]+off;
			}
			else{
				point2[i] = point1[i]-off;
			}
		}
	}
	
	/**
	 * Euclidean distance over desc1's length; desc2 must be at least as long or the loop throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static double dist(double[]desc1, double[] desc2){
		double dist=0.0;
		for(int i=0;i<desc1.length;i++){
			dist +=(desc1[i]-desc2[i])*(desc1[i]-desc2[i]);
		}
		return Math.sqrt(dist);
	}
	
	public static void testFromFeaFile(String fileName){
		
	}
	
	public static void main(String[] args) throws IOException {
		double[] point1 = new double[128];
		double[] point2 = new double[128];
		genPoints(point1, point2, 5.0);
		// Each of the 128 coordinates differs by 5, so this prints about sqrt(128 * 25) =
		// sqrt(3200), roughly 56.57.
		System.out.println(dist(point1, point2));
		
    	DictTreeBuilder builder = new DictTreeBuilder();
      	builder.loadDict(args[0]);
      	DictTree treeDict = builder.getDictTree();
      	
	    new SimpDict();
	    SiftFeaExtractor extractor = new SiftFeaExtractor();
	    Scanner scanner = new Scanner(System.in);
		while(true){
			System.out.println("Please input two image files split by ','");
			String fileNames = scanner.nextLine();
			// The line needs at least two comma-separated names; with fewer, nextToken throws
			// NoSuchElementException and main ends. Extra names are ignored.
			StringTokenizer tk = new StringTokenizer(fileNames,",",false);
			File file1 = new File(tk.nextToken());
			File file2 = new File(tk.nextToken());
			
			// A missing file just brings the prompt back.
			if(!file1.exists() || !file2.exists()){
				continue;
			}
			List<ImFeature> features1 = extractor.extract(new Image(FileUtil.fileToBytes(file1)));
			List<ImFeature> features2 = extractor.extract(new Image(FileUtil.fileToBytes(file2)));
			
			// report every feature pair that falls into the same tree node
			for(ImFeature fea1:features1){
				// The first image's node is looked up once per feature, but the inner lookup
				// repeats for every pair, so there are features1 × features2 inner lookups.
				int nodeID1Tree = treeDict.lookup(((ImSiftFeature)fea1).getFeaDesc()).getNodeID();
				for(ImFeature fea2:features2){
					int nodeID2Tree = treeDict.lookup(((ImSiftFeature)fea2).getFeaDesc()).getNodeID();
					
					if(nodeID1Tree == nodeID2Tree){
						System.out.printf("\ntree dict collided,dist is:%.2f",dist(((ImSiftFeature)fea1).getFeaDesc(),((ImSiftFeature)fea2).getFeaDesc()));
						System.out.printf("\npath:%s",treeDict.pathLookup(((ImSiftFeature)fea1).getFeaDesc()));
					}
					
				}
			}
		}
	}
}
