/*
 * Collects image file paths under one directory through DirVistor and loads each into a MyImage,
 * discarding the result. The run only exercises loading, and any exception from a file ends it.
 */
package com.mitabex.cv.test;

import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ImageUtilityTester {

	public static void main(String[] args) throws IOException {
		ArrayList<String> files=new ArrayList<String>();
		DirVistor.listImgFiles("/Users/jdoe/Corel5K/allims", files);
		for(String file:files){
			MyImage image=new MyImage();
			image.loadFromFile(new File(file));
		}

	}

}
