/*
 * Scores grayscale images against the first loaded template and prints each score. `main` gathers
 * image paths, loads templates into the shared `lsts` field, then calls `test(String)` for each
 * path. `test(String)` decodes the file, takes its gray lattice and hands it to `test(short[][])`.
 * The templates must be loaded before any `test` call.
 */
package com.mitabex.cv.LST.detector;

import com.mitabex.cv.LST.LSTemplate;
import com.mitabex.cv.LST.LSTemplates;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ObjDetectorEBallHoG {
	LSTemplates lsts = new LSTemplates();
	
	public void test(short[][] image){
		// The bound of 1 means only template 0 is scored, with both position arguments 0.
		for(int i = 0; i < 1; ++i){
			LSTemplate lst = lsts.getLST(i);
			double score = lst.scoreByEBallHoG(0, 0, image);
			System.out.println(score);
		}
	}
	
	public void test(String imageName) throws IOException{
		MyImage image = new MyImage();
		image.loadFromFile(new File(imageName));
		short[][] im = image.getGrayLattice();
		test(im);
	}
	
	/**
	 * Recurses into subdirectories, appending to the caller's `pathNames`. A name matches if it
	 * contains ".jpg" or ".png" anywhere, so "a.jpg.txt" also matches. `dir` must be an existing
	 * directory, because `File.listFiles` returns null otherwise and the loop dereferences it.
	 */
	public static void listFiles(String dir, ArrayList<String> pathNames){
	    File root = new File(dir);
	    File filesOrDirs[] = root.listFiles();
	    ArrayList<String> results = new ArrayList<String>();
	    for (int i = 0; i<filesOrDirs.length;i++)
	        if (filesOrDirs[i].isDirectory()) {
	        	listFiles(filesOrDirs[i].getAbsolutePath(), pathNames);
	        } else if(filesOrDirs[i].getName().contains(".jpg") || filesOrDirs[i].getName().contains(".png")){
	            results.add(filesOrDirs[i].getName());
	            String pathName = dir + "/" + filesOrDirs[i].getName();
	            pathNames.add(pathName);
	        }
	}
	
	public static void main(String[] args) throws IOException {
		ArrayList<String> fileNames = new ArrayList<String>();
		listFiles("/Users/sampleuser/LST/train/pos_96X160", fileNames);
		ObjDetectorEBallHoG detector = new ObjDetectorEBallHoG();
		detector.lsts.loadLinedLSTs("/Users/sampleuser/pureHoG.data");
		for(String fileName : fileNames){
			detector.test(fileName);
		}
	
	}

}
