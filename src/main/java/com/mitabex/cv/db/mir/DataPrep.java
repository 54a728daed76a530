/*
 * Splits the MIR data by index. Images im0.jpg up to im(testSize-1).jpg are renamed from allims
 * into test-ims, then tag files tags0.txt up to tags(testSize-1).txt are renamed from alltags into
 * test-tags.
 */
package com.mitabex.cv.db.mir;

import java.io.File;
import java.io.IOException;

public class DataPrep {
	
	
	
	public static void split(int testSize)throws IOException{
		
		for(int i = 0; i < testSize;i++){
			String oldFileName = String.format("/Users/imageresearch/MIRData/allims/im%d.jpg", i);
			String newFileName = String.format("/Users/imageresearch/MIRData/test-ims/im%d.jpg", i);
			File oldFile = new File(oldFileName);
			File newFile = new File(newFileName);
			oldFile.renameTo(newFile);
		}
		
		for(int i = 0; i < testSize;i++){
			
			String oldFileName =  String.format("/Users/imageresearch/MIRData/alltags/tags%d.txt", i);
			String newFileName =  String.format("/Users/imageresearch/MIRData/test-tags/tags%d.txt", i);
			
			File oldFile = new File(oldFileName);
			File newFile = new File(newFileName);
			
			oldFile.renameTo(newFile);
		}
		
	}
	
	public static void main(String[] args) throws IOException{
		
		// Moves indices 0 to 4999 of both images and tags.
		split(5000);
		
	}

}
