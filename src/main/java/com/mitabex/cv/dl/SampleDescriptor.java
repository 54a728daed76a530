/*
 * Holds the file names of one triplet (o1, a similar o2 and a dissimilar o3), parsed from a
 * comma-separated record.
 */
package com.mitabex.cv.dl;

import java.util.StringTokenizer;

public class SampleDescriptor {
	
	String o1FileName;  //方片1文件名
	String o2FileName;  //方片2文件名,和o1相似
	String o3FileName;  //方片3文件名,和o1差别较大
	
	public SampleDescriptor(){
		
	}
	
	public SampleDescriptor(String sample){
		// Fewer than three tokens throws NoSuchElementException; extra tokens are ignored.
		StringTokenizer tokenizer = new StringTokenizer(sample,",");
		o1FileName = tokenizer.nextToken();
		o2FileName = tokenizer.nextToken();
		o3FileName = tokenizer.nextToken();
	}
	
	

}
