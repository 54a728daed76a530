/*
 * Moves test images that have a matching tag file into the shared image directory. Tag file names
 * are first turned into image names and held in a set. Each listed image is then renamed into
 * allims when its name is in that set, or under test-ims otherwise.
 */
package com.mitabex.cv.db.Corel5K;

import com.mitabex.cv.utility.DirVistor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;

public class DataPreparer {
	
	
	
	public static void main(String[] args) throws IOException{
		
		ArrayList<String> fileNames = new ArrayList<String>();
		ArrayList<String> tagFileNames = new ArrayList<String>();
		
		String dir = "/Users/imageresearch/Corel5K/test-ims/";
		DirVistor.listImgFiles(dir, fileNames);
		
		String tagDir = "/Users/imageresearch/Corel5K/alltags";
		DirVistor.listAllFiles(new Configuration(),tagDir, tagFileNames);
		
		HashSet<String> tagFileNamesSet = new HashSet<String>();
		
		for(String fileName:tagFileNames){
			
			File file = new File(fileName);
			// Cuts at the first dot, so a tag file named 'x.y.txt' maps to 'x.jpeg'; a name with
			// no dot makes substring throw.
			int index = file.getName().indexOf('.');
			String name = file.getName().substring(0,index) + ".jpeg";
			System.out.println(name);
			tagFileNamesSet.add(name);
		}
		
		for(String fileName:fileNames){
			
			File oldFile = new File(fileName);
			
			String newFileName = null;
			
			System.out.println(oldFile.getName());
			
			if(tagFileNamesSet.contains(oldFile.getName())){
				
				newFileName = String.format("/Users/imageresearch/Corel5K/allims/%s", oldFile.getName());
			}else{
				newFileName = String.format("/Users/imageresearch/Corel5K/test-ims/%s", oldFile.getName());
			}
			
			File newFile = new File(newFileName);
			
			oldFile.renameTo(newFile);
			
		}		
	}

}
