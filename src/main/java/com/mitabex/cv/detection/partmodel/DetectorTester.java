/*
 * Loads a Detector from model and part configuration files, runs it on one image, and prints the
 * edges of the first returned box, if any.
 */
package com.mitabex.cv.detection.partmodel;

import java.io.IOException;
import java.util.ArrayList;

public class DetectorTester {

	public static void main(String[] args) throws IOException {
		Detector detector=new Detector("/Users/demo/Documents/temp/model-new-nonit.txt", "/Users/demo/Documents/images/trainning/partcfg.txt");
		ArrayList<BoundBox> targets=detector.detect("/Users/demo/Documents/images/testing/508.jpg");
		if(targets.size()>0)
			System.out.printf("top:%d,left:%d,bottom:%d,right:%d", targets.get(0).top,targets.get(0).left,targets.get(0).bottom,targets.get(0).right);

	}

}
