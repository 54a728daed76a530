/*
 * Finds objects by sliding a 160x96 window over an image at several scales, labelling each
 * window's HoG with a stored SVM model, merging nearby hits and drawing their boxes on the
 * full-size colour image, which is saved as a numbered JPEG. load must run first. detect(String)
 * shrinks the image so its longer side is at most 400 pixels, recording that ratio in a field.
 * detect(short[][][]) then runs detectAtScale at each scale, prunes, and maps windows back through
 * ratio*scale. The ratio, imageOriginal and index fields carry state from one call to the next.
 */
package com.mitabex.cv.hog.svm;

import com.mitabex.cv.LST.HoG.HoGBlocks;
import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.LST.detector.Ocurrence;
import com.mitabex.cv.svm.SVMModel;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.MyImage;
import com.mitabex.cv.utility.ScalingOperator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;

public class HoGSVMDetector {
	  SVMModel model;
	  HoGBlocks blocks = null;
	  int scales = 4;
	  /**
	   * Window origins are tried every 5 pixels in both directions.
	   */
	  int bboxHeight = 160, bboxWidth = 96,
			  scanStep = 5;	
	  /**
	   * Scale i is 0.8^i, so the four passes use 1, 0.8, 0.64 and 0.512.
	   */
	  double scale_step = 0.8;
	  /**
	   * Set by detect(String); while it is still 0, the coordinate mapping divides by zero and
	   * yields infinity.
	   */
	  double ratio = 0;
	  int index = 0;
	  /**
	   * Full-resolution colour image, channel first, onto which the boxes are drawn in place.
	   */
	  short[][][] imageOriginal = null;
	  
	  /**
	   * If the file holds no record, model keeps its earlier value, which is null on a fresh
	   * detector.
	   */
	  public void load(Configuration conf, String modelFile,String blockFile) throws IOException {
			FileSystem fs = FileSystem.get(conf);
			SequenceFile.Reader reader = new SequenceFile.Reader(fs, new Path(modelFile), conf);	
			SVMModel svmModel = new SVMModel();
			LongWritable key = new LongWritable();
	        boolean suc = reader.next(key, svmModel);
	        if (suc)
	        	model = svmModel;
	        reader.close();
	        
	        blocks = new HoGBlocks();
	        blocks.load(conf, blockFile);
	  }
	  
	  public ArrayList<Ocurrence> detect(String fileName) throws IOException {
		    MyImage image = new MyImage();
		    image.loadFromFile(new File(fileName));		    
		    short[][][] content = image.getColorLattice();
		    imageOriginal=content;
		    int maxSize = Math.max(content.length, content[0].length);
		    // Only shrinks: 800x600 gives 400/800 = 0.5, while 300x200 gives min(1, 1.33) = 1.
		    ratio = Math.min(1, 400.0/maxSize);
		    short[][][] zoomed = ScalingOperator.resize(content, ratio);
		    return this.detect(zoomed);
	  }
	  
	  public ArrayList<Ocurrence> detect(short[][][] image) throws IOException {
		  index++;	    
		  ArrayList<Ocurrence> ocurrs = new ArrayList<Ocurrence>();
		  for (int i = 0; i < scales; i++) {
		      double scale = Math.pow(scale_step, i);
			  ArrayList<Ocurrence> ocurrs1 = detectAtScale(scale, image);
			  for (Ocurrence ocurr : ocurrs1) {
				  ocurrs.add(ocurr);
			  }
		  }
		  
		  pruneOcurrs(ocurrs);
		  
		  for (Ocurrence ocurr : ocurrs) {
			  if (ocurr.isToDelete())
				  continue;
			  // A window at row r in the image resized by ratio and then scale starts at
			  // r/(ratio*scale) in the original: ratio 0.5, scale 0.8, row 40 gives 100, and the
			  // box spans 160/0.4 = 400 rows, so its bottom is 499.
			  double scale = ocurr.getScale();
			  System.out.printf("\ndetect at row=%d,col=%d, scale:%.4f",
			  (int)(ocurr.getRow()/(ratio*scale)),
			  (int)(ocurr.getCol()/(ratio*scale)), scale);
			  
			  int topInOrig = (int)(ocurr.getRow()/(ratio*scale));
			  int leftInOrig = (int)(ocurr.getCol()/(ratio*scale));
	          int bottomInOrig = topInOrig + (int)(160.0/(ratio*scale)) - 1;
			  int rightInOrig = leftInOrig + (int)(96.0/(ratio*scale)) - 1;
			  
			  // draw the bounding box in a random color
			  short r = (short) (java.lang.Math.random() * 255);
			  short g = (short) (java.lang.Math.random() * 255);
			  short b = (short) (java.lang.Math.random() * 255);
			  
			  for (int col = 0; col < rightInOrig - leftInOrig + 1; col++) {
				  imageOriginal[0][topInOrig][leftInOrig + col] = r;
				  imageOriginal[1][topInOrig][leftInOrig + col] = g;
				  imageOriginal[2][topInOrig][leftInOrig + col] = b;
		
				  imageOriginal[0][bottomInOrig][leftInOrig + col] = r;
				  imageOriginal[1][bottomInOrig][leftInOrig + col] = g;
				  imageOriginal[2][bottomInOrig][leftInOrig + col] = b;
			  }
			  // Left and right edges stop one row short of the bottom because the first loop
			  // already drew that row.
			  for (int row = 0; row < bottomInOrig - topInOrig; row++) {
				  imageOriginal[0][topInOrig + row][leftInOrig] = r;
				  imageOriginal[1][topInOrig + row][leftInOrig] = g;
				  imageOriginal[2][topInOrig + row][leftInOrig] = b;
	
				  imageOriginal[0][topInOrig + row][rightInOrig] = r;
				  imageOriginal[1][topInOrig + row][rightInOrig] = g;
				  imageOriginal[2][topInOrig + row][rightInOrig] = b;
			  }
		  }
		
		  // The file number comes from index, so each colour detect call writes a new file.
		  String fileName = String.format("/Users/sampleuser/%d.jpg", index);
		  MyImage.writeImage(imageOriginal, fileName);
	
		  return ocurrs;
	  }
	  
	  /**
	   * Centres are computed without the -1 used for drawing, so a box 400 rows high from row 100
	   * has centre row 300. Suppression is greedy in list order, scale by scale and row-major
	   * within a scale: each detection still kept marks every other detection within Manhattan
	   * distance 50 of its centre. Because the distance is symmetric, the earlier detection always
	   * wins, e.g. centres (100,100) and (120,125) are 45 apart, so the second is dropped.
	   */
	  public void pruneOcurrs(ArrayList<Ocurrence> ocurrs) {
		  for (Ocurrence ocurr : ocurrs) {
			  double scale = ocurr.getScale();
	
			  int topInOrig = (int)(ocurr.getRow()/(ratio*scale));
			  int leftInOrig = (int)(ocurr.getCol()/(ratio*scale));
			  int bottomInOrig = topInOrig + (int)(160.0/(ratio*scale));
			  int rightInOrig = leftInOrig + (int)(96.0/(ratio*scale));
	
			  ocurr.setCenterRowInOrig(topInOrig + (bottomInOrig - topInOrig)/2);
			  ocurr.setCenterColInOrig(leftInOrig + (rightInOrig - leftInOrig)/2);
		  }
	
		  // suppress detections whose centers lie close to a kept detection
		  for (int i = 0; i < ocurrs.size(); i++) {
			  if (ocurrs.get(i).isToDelete())
				  continue;
		
			  int rowCenter = (int)ocurrs.get(i).getCenterRowInOrig();
			  int colCenter = (int)ocurrs.get(i).getCenterColInOrig();
			  for (int j = 0; j < ocurrs.size(); j++) {
				  if (j == i) 
					  continue;
				  int dist = Math.abs(rowCenter - ocurrs.get(j).getCenterRowInOrig()) 
				           + Math.abs(colCenter - ocurrs.get(j).getCenterColInOrig());
				  if (dist < 50) {
					  ocurrs.get(j).setToDelete(true);
				  }
			  }
		  }
	  }
	  
	  /**
	   * Grayscale path: uses block HoGs from the loaded blocks, prints every hit with the current
	   * ratio, and neither prunes nor draws.
	   */
	  public ArrayList<Ocurrence> detect(short[][] image) throws IOException {
		  ArrayList<Ocurrence> ocurrs=new ArrayList<Ocurrence>();
		  for (int i = 0; i < scales; i++) {
		      double scale=Math.pow(scale_step, i);
			  ArrayList<Ocurrence> ocurrs1=detectAtScale(scale, image);
			  for (Ocurrence ocurr:ocurrs1) {
				  System.out.printf("\ndetect at row=%d,col=%d, scale:%.4f", 
                                                 (int)(ocurr.getRow()/(ratio*scale)), 
                                                 (int)(ocurr.getCol()/(ratio*scale)), scale);
				  ocurrs.add(ocurr);
			  }
		  }
		  return ocurrs;
	  }
	  
	  /**
	   * Prints the bboxHeight by bboxWidth window whose top-left corner is column x, row y, as
	   * 1-based A(i,j)=v; entries.
	   */
	  public void crop(int x, int y, short[][] image) {
		  System.out.println();
		  for (int i = 0; i < bboxHeight; i++){
			  for (int j = 0; j < bboxWidth; j++) {
				  System.out.printf("A(%d,%d)=%d;", i + 1, j + 1, image[i + y][j + x]);
			  }
		  }
	  }
	  
      public ArrayList<Ocurrence> detectAtScale(double scale, short[][][] image) throws IOException {
    	  ArrayList<Ocurrence> occurences = new ArrayList<Ocurrence>();
    	  
    	  short[][][] image2 = ScalingOperator.resize(image, scale);
		  // image2[0].length is the height because the array is channel first. The count is
		  // (H-160)/5+1, e.g. H=400 gives y 0..48. Java division truncates toward zero, so heights
		  // 156..159 still run y=0, while 155 or less skips the loop.
		  for (int y = 0; y <= (image2[0].length - bboxHeight)/scanStep; y++) {
			  for (int x = 0; x <= (image2[0][0].length - bboxWidth)/scanStep; x++) {
				  double[] hog = HoGOperator.calSoftHoG(y*scanStep+16, x*scanStep+16, 8, 16, 8, 9, image2);
				  int label = (int)model.predictLabel(hog);
				  double score = 0;
				  if (label == 1) {
					  Ocurrence ocur = new Ocurrence();
					  ocur.setRow(y*scanStep);
					  ocur.setCol(x*scanStep);
					  ocur.setScale(scale);
					  ocur.setScore(score);
					  occurences.add(ocur);				  
				  }
			  }
		  }
		  return occurences;
    	  
      }
    	  
	  /**
	   * Same scan on a single-channel image, but the HoG comes from the loaded blocks at the
	   * window's top-left corner.
	   */
	  public ArrayList<Ocurrence> detectAtScale(double scale, short[][] image) throws IOException {
		  ArrayList<Ocurrence> occurences = new ArrayList<Ocurrence>();
		  short[][] image2 = ScalingOperator.resize(image, scale);
		  for (int y = 0; y <= (image2.length - bboxHeight)/scanStep; y++) {
			  for (int x = 0; x <= (image2[0].length - bboxWidth)/scanStep; x++) {
				  double[] hog = HoGOperator.calBlocksHoG(blocks, 9, x*scanStep, y*scanStep, image2);
				  int label = (int)model.predictLabel(hog);
				  if (label == 1) {
					  Ocurrence ocur = new Ocurrence();
					  ocur.setRow(y*scanStep);
					  ocur.setCol(x*scanStep);
					  ocur.setScale(scale);
					  occurences.add(ocur);				  
				  }
			  }
		  }		
		  return occurences;
	  }
	  
	  public static void main(String[] args) throws IOException {
		  String hogFileName = "/Users/sampleuser/hog-svm-model-form.data";
		  String blockFile = "/Users/sampleuser/blocks_52.data";
		  
		  HoGSVMDetector detector = new HoGSVMDetector();
		  detector.load(new Configuration(),hogFileName, blockFile);
		  // libsvm subtracts rho from the decision sum, so raising rho by 1.1 lowers every
		  // decision value and fewer windows get label 1.
		  detector.model.rho[0] += 1.1;
		  ArrayList<String> pathNames = new ArrayList<String>();
		  DirVistor.listImgFiles("/Users/sampleuser/Downloads/INRIAPerson/Test/pos", pathNames);
		  int count=0;
		  // Needs at least 210 listed files, since it processes entries 10 through 209.
		  for (int i=0;i<200;i++) {
			  System.out.println(pathNames.get(i+10));
			  detector.detect(pathNames.get(i+10));
		  }
		  System.out.println("false num:"+count);
	  }
}
