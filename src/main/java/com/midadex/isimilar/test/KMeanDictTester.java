/*
 * Compares images by the visual words of their SIFT features. Each descriptor is mapped to a word
 * id through a SimpDict loaded in main, and two images score the Jaccard index of their word-id
 * sets: {1,2,3} and {2,3,4} give 2/4 = 0.5. main runs each query image against a range of
 * candidate images and prints the ranked scores and the best match.
 */
package com.midadex.isimilar.test;

import com.midadex.isimilar.Image;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.feature.ImSiftFeature;
import com.midadex.isimilar.feature.SiftFeaExtractor;
import com.midadex.isimilar.index.SimpDict;
import com.midadex.isimilar.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;

public class KMeanDictTester {
	
	/**
	 * Shared by every method; it stays empty until main loads it, so similarity and similarityTest
	 * depend on that load happening first.
	 */
	static SimpDict simpDict = new SimpDict();
	public static float similarity(String fileName1,String fileName2){
		SiftFeaExtractor extractor = new SiftFeaExtractor();	
		Scanner sc=new Scanner(System.in);
		File file1=new File(fileName1);
		File file2=new File(fileName2);
		// A missing file gives similarity 0 without running feature extraction.
		if(!file1.exists()||!file2.exists())return 0;
		List<ImFeature> features1 = extractor.extract(new Image(FileUtil.fileToBytes(file1)));
		List<ImFeature> features2 = extractor.extract(new Image(FileUtil.fileToBytes(file2)));
		Set<Integer> set1=new HashSet<Integer>();
		Set<Integer> set2=new HashSet<Integer>();
		if(features1!=null){			
			for(ImFeature imFeature:features1){
				int wordID=simpDict.getVisWord(((ImSiftFeature) imFeature).getFeaDesc()).getWordId();
				set1.add(wordID);				
			}	
		}
		if(features2!=null){			
			for(ImFeature imFeature:features2){
				int wordID=simpDict.getVisWord(((ImSiftFeature) imFeature).getFeaDesc()).getWordId();
				set2.add(wordID);				
			}	
		}
		Set<Integer> intersect =new HashSet<Integer>();
		Set<Integer> union=new HashSet<Integer>();
		for(Integer id1 : set1){
			if(set2.contains(id1))intersect.add(id1);		
		}
		union.addAll(set1);
		union.addAll(set2);
		// When neither image yields any features, the union is empty and the float division 0/0
		// gives NaN.
		float similarity=(float)intersect.size()/union.size();		
		return similarity;
	}

	/**
	 * Interactive loop that reads two comma-separated paths per line and prints their feature
	 * counts and similarity, and returns when either file does not exist.
	 */
	public static void similarityTest(){
		SiftFeaExtractor extractor = new SiftFeaExtractor();	
		Scanner sc=new Scanner(System.in);
		while(true){
			System.out.println("Please input two image files split by ','");
			String fileNames = sc.nextLine();
			StringTokenizer tk=new StringTokenizer(fileNames,",",false);
			File file1=new File(tk.nextToken());
			File file2=new File(tk.nextToken());
			if(!file1.exists()||!file2.exists())return ;
			List<ImFeature> features1 = extractor.extract(new Image(FileUtil.fileToBytes(file1)));
			List<ImFeature> features2 = extractor.extract(new Image(FileUtil.fileToBytes(file2)));
			Set<Integer> set1=new HashSet<Integer>();
			Set<Integer> set2=new HashSet<Integer>();
			if(features1!=null){
				System.out.printf("Extract %d features for file %s\n",features1.size(),file1.getAbsoluteFile());
				for(ImFeature imFeature:features1){
					int wordID=simpDict.getVisWord(((ImSiftFeature) imFeature).getFeaDesc()).getWordId();
					set1.add(wordID);
				}	
			}
			if(features2!=null){
				System.out.printf("Extract %d features for file %s\n",features2.size(),file2.getAbsoluteFile());
				for(ImFeature imFeature:features2){
					int wordID=simpDict.getVisWord(((ImSiftFeature) imFeature).getFeaDesc()).getWordId();
					set2.add(wordID);				
				}	
			}
			Set<Integer> intersect =new HashSet<Integer>();
			Set<Integer> union=new HashSet<Integer>();
			for(Integer id1 : set1){
				if(set2.contains(id1))intersect.add(id1);		
			}
			union.addAll(set1);
			union.addAll(set2);
			float similarity=(float)intersect.size()/union.size();
			System.out.printf("\nSimilarity:%.2f",similarity);
		}
	}
	
	public static void main(String[] args) throws IOException {
		simpDict.load(new FileInputStream(new File(args[0])));
		String queryImage=null;
		String compImage=null;
		// Arguments are the dictionary file, the first and end book ids (the end is exclusive) and
		// the sub-image index of the query. Queries are named b<i>-<subID>.jpg and candidates
		// b<j>-0.jpg, resolved against the working directory.
		int startID=Integer.parseInt(args[1]);
		int endID=Integer.parseInt(args[2]);
		int subID=Integer.parseInt(args[3]);		
		double[] similarities=new double[endID-startID+1];
		for(int i=startID;i<endID;i++){
			queryImage=String.format("b%d-%d.jpg",i,subID);
			System.out.printf("\nsearching for book:%d",i);
			float similarityMax=0;
			int matched=0;
			for(int j=startID;j<endID;j++){
				compImage=String.format("b%d-0.jpg", j);
				float similarity=similarity(queryImage, compImage);
				// Scores are stored negated so the ascending sort lists them from highest to
				// lowest, and they are negated again when printed.
				similarities[j-startID]=-1*similarity;
				// The comparison is strict, so the first of several equal best scores wins. When
				// every candidate scores 0, matched stays 0.
				if(similarityMax<similarity){
					similarityMax=similarity;
					matched=j;
				}
			}	
			Arrays.sort(similarities);
			for(int j=0;j<similarities.length;j++){
				System.out.printf("\n%d:%.4f",j,-1*similarities[j]);
			}
			System.out.printf("\nMatched book is:%d",matched);
		}

	}

}
