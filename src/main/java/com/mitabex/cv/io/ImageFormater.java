/*
 * Batch image-preparation utilities that list the images in a directory through DirVistor and
 * write derived copies. Each method loads every listed file into a MyImage, takes its colour
 * lattice indexed as [channel][row][column] with three channels, transforms it and writes the
 * result with MyImage.writeImage. The transforms are padding with a mirrored twin, random
 * train/test splitting, fixed, grid and random cropping, and resizing through MeanCompressor.
 * Methods share no state except the inputDir and height fields used by format, so they can be
 * called in any order.
 */
package com.mitabex.cv.io;

import com.mitabex.compression.MeanCompressor;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds only the two fields read by format; every other method takes its directories and sizes as
 * parameters.
 */
public class ImageFormater {
    String inputDir ;
    int height = 50;
    public void format(){
        ArrayList<String> fileNames = new ArrayList<String>();
        DirVistor.listImgFiles(inputDir, fileNames);
        MeanCompressor compressor = new MeanCompressor();
        int index = 0;
        for(String fileName: fileNames){
            // Output names are numbered from 0 in list order, so a second run overwrites earlier
            // outputs with the same numbers.
            String outputName = String.format("/Users/researcher/VOC/input/%d.jpg", index++);
            compressor.compress(fileName, outputName, height, 100, true, false);
        }
    }
    
    /**
     * Returns the largest column count among the listed images, or 0 when the directory lists
     * none, and prints every width in ascending order as a side effect.
     */
    public int maxWidth(String dirName) throws IOException{
    		ArrayList<String> fileNames = new ArrayList<String>();
        DirVistor.listImgFiles(dirName, fileNames);
        int maxWidth = 0;
        int  width = 0;
        String maxFile = "";
        
        ArrayList<Integer> widths = new ArrayList<Integer>();
        
        for(String fileName: fileNames){
          MyImage image = new MyImage();
          image.loadFromFile(new File(fileName));
          width = image.getCols();
          widths.add(width);
          if(maxWidth < width){
        	  maxWidth = width;
        	  maxFile = fileName;
          }
        }
        
        // Sorting happens after the scan, so it changes only the printed order and never the
        // returned maximum.
        Collections.sort(widths);
        for(int i = 0; i < widths.size(); i++)
        	System.out.println(widths.get(i));
 
       return maxWidth;
    }
    
    /**
     * Only images strictly smaller than the target in both dimensions are written; any image at
     * least as wide or as tall is skipped without output.
     */
    public void pad(String dirName, String outDirName, int toPadHeight, int toPadWidth) throws IOException{
    	 ArrayList<String> fileNames = new ArrayList<String>();
         DirVistor.listImgFiles(dirName, fileNames);
         int index = 0;
         for(String fileName: fileNames){
           MyImage image = new MyImage();
           image.loadFromFile(new File(fileName));
           short[][][] content = image.getColorLattice();
           int width0 = image.getCols();
           int height0 = image.getRows();
           
           if(width0 < toPadWidth && height0 < toPadHeight){
        	   // Java fills a new short array with zeros, so every cell the centre copy does not
        	   // reach stays zero whatever the margin loops below do.
        	   short[][][] paddedImage = new short[3][toPadHeight][toPadWidth];
	           // Any odd leftover goes to the right and bottom margins, for example toPadWidth 10
	           // and width0 7 give leftMargin 1 and rightMargin 2.
	           int leftMargin = (toPadWidth - width0)/2;
	           int rightMargin = toPadWidth - width0 - leftMargin;
	           int topMargin = (toPadHeight - height0)/2;
	           int bottomMargin = toPadHeight - height0 - topMargin;
	           
	           // left 0
	           for(int i = 0; i < toPadHeight; i++)
	        	   for(int j = 0; j < leftMargin; j++){
	        		   paddedImage[0][i][j] = 0;
	        		   paddedImage[1][i][j] = 0;
	        		   paddedImage[1][i][j] = 0;
	        	   }
	           // right 0
	           for(int i = 0; i < toPadHeight; i++)
	        	   for(int j = 0; j < rightMargin; j++){
	        		   paddedImage[0][i][j+leftMargin+width0] = 0;
	        		   paddedImage[1][i][j+leftMargin+width0] = 0;
	        		   paddedImage[1][i][j+leftMargin+width0] = 0;
	        	   }
	           // top 0
	           for(int i = 0; i < topMargin; i++)
	        	   for(int j = 0; j < toPadWidth; j++){
	        		   paddedImage[0][i][j] = 0;
	        		   paddedImage[1][i][j] = 0;
	        		   paddedImage[1][i][j] = 0;
	        	   }
	           // bottom 0
	           for(int i = 0; i < bottomMargin; i++)
	        	   for(int j = 0; j < rightMargin; j++){
	        		   paddedImage[0][i+topMargin+height0][j+leftMargin+width0] = 0;
	        		   paddedImage[1][i+topMargin+height0][j+leftMargin+width0] = 0;
	        		   paddedImage[1][i+topMargin+height0][j+leftMargin+width0] = 0;
	        	   }
	           
	           // center copy
	           for(int i = 0; i < height0; i++)
	        	   for(int j = 0; j < width0; j++){
	        		   // The original occupies rows topMargin to topMargin+height0-1 and columns
	        		   // leftMargin to leftMargin+width0-1 of the padded frame.
	        		   paddedImage[0][i+topMargin][j+leftMargin] = content[0][i][j];
	        		   paddedImage[1][i+topMargin][j+leftMargin] = content[1][i][j];
	        		   paddedImage[2][i+topMargin][j+leftMargin] = content[2][i][j];
	        	   }
	           
	           String outName = String.format("%s/%d.jpg", outDirName, index++);
	           // The index is incremented while this name is built, so the file written first is
	           // numbered from 0.
	           MyImage.writeImage(paddedImage, outName);
	           
	           short[][][] mirrorImage = new short[3][toPadHeight][toPadWidth];
	           
	           for(int i = 0; i < toPadHeight; i++)
	        	   for(int j = 0; j < toPadWidth; j++){
	        		   // Column j takes column toPadWidth-j-1, a left-right flip of the whole
	        		   // padded frame, margins included.
	        		   mirrorImage[0][i][j] = paddedImage[0][i][toPadWidth-j-1];
	        		   mirrorImage[1][i][j] = paddedImage[1][i][toPadWidth-j-1];
	        		   mirrorImage[2][i][j] = paddedImage[2][i][toPadWidth-j-1];
	        	   }
	           
	           // This name reads index after the increment above.
	           outName = String.format("%s/m-%d.jpg", outDirName, index);
	           MyImage.writeImage(mirrorImage, outName);
           }
           
         }
         
    }
    
    /**
     * Each image is copied unchanged, and Math.random decides per file with roughly even odds
     * which directory receives it. The two directories keep independent counters starting at 0, so
     * their file names overlap.
     */
    public void partion(String sampleDir, String trainDir, String testDir) throws IOException{
    	ArrayList<String> fileNames = new ArrayList<String>();
        DirVistor.listImgFiles(sampleDir, fileNames);
        
        int trainIndex = 0;
        int testIndex = 0;
        
        for(String fileName: fileNames){
        	MyImage image = new MyImage();
        	image.loadFromFile(new File(fileName));
        	short[][][] content = image.getColorLattice();
        	
        	if(Math.random() > 0.5){
        		String outputName = String.format("%s/%d.jpg", trainDir, trainIndex++);
        		MyImage.writeImage(content, outputName);
        	}else{
        		String outputName = String.format("%s/%d.jpg", testDir, testIndex++);
        		MyImage.writeImage(content, outputName);
        	}
        }
    }
    
    /**
     * Bounds are inclusive, so top 10 and bottom 19 yield 10 rows. Bounds outside the image raise
     * ArrayIndexOutOfBoundsException, and outputs keep their source file names.
     */
    public void crop(String fromDirName, String toDirName, int top, int left, int bottom, int right) throws IOException{
        ArrayList<String> fileNames = new ArrayList<String>();
        DirVistor.listImgFiles(fromDirName, fileNames);
        
        for(String fileName: fileNames){
            MyImage image = new MyImage();
            File file = new File(fileName);
            image.loadFromFile(file);
            String fName = file.getName();
            
            short[][][] content = image.getColorLattice();
            // The output array is sized from the bounds, so it is the same for every image
            // regardless of that image's own size.
            short[][][] output = new short[3][bottom-top+1][right-left+1];

            for(int i = top; i <= bottom; i++)
        	    for(int j = left; j <= right; j++){
        		    output[0][i - top][j-left] = content[0][i][j];
        		    output[1][i - top][j-left] = content[1][i][j];
        		    output[2][i - top][j-left] = content[2][i][j];
        	   }
            
            String outputName = String.format("%s/%s", toDirName, fName);
            MyImage.writeImage(output, outputName);
        }
    }
    
    /**
     * Cuts each image into height-by-width patches on a grid whose origins step by verStep rows
     * and horStep columns. Patch numbering runs on across all images.
     */
    public void rasterCrop(String fromDirName, String toDirName, int height, int width,  int verStep, int horStep) throws IOException{
        ArrayList<String> fileNames = new ArrayList<String>();
        DirVistor.listImgFiles(fromDirName, fileNames);
        
        int imId = 0;
        for(String fileName: fileNames){
            MyImage image = new MyImage();
            File file = new File(fileName);
            image.loadFromFile(file);
            
            short[][][] content = image.getColorLattice();
            int inputWidth = image.getCols();
            int inputHeight = image.getRows();
            // Counts the patch origins that still fit. For inputHeight 100, height 40 and verStep
            // 30, floorDiv(60, 30)+1 gives 3 patches at tops 0, 30 and 60, the last ending at row
            // 99.
            int verSteps = Math.floorDiv(inputHeight - height, verStep) + 1;
            int horSteps = Math.floorDiv(inputWidth - width, horStep) + 1;
            
            for(int rowPatch = 0; rowPatch < verSteps; rowPatch ++ )
                for(int colPatch = 0; colPatch < horSteps; colPatch ++ ){
                    int top = rowPatch * verStep;
                    int left = colPatch * horStep;
                    int bottom = top + height - 1;
                    int right = left + width - 1;
                    short[][][] output = new short[3][bottom-top+1][right-left+1];

                    for(int i = top; i <= bottom; i++)
                        for(int j = left; j <= right; j++){
                            output[0][i - top][j-left] = content[0][i][j];
                            output[1][i - top][j-left] = content[1][i][j];
                            output[2][i - top][j-left] = content[2][i][j];
                       }

                    String outputName = String.format("%s/%d.jpg", toDirName, imId++);
                    MyImage.writeImage(output, outputName);
                }
        }
    }
    
    /**
     * Writes countsPerImg patches per image at random positions. Patches may overlap or repeat,
     * and numbering continues across images.
     */
    public void randCrop(String fromDirName, String toDirName, int height, int width, int countsPerImg) throws IOException{
        ArrayList<String> fileNames = new ArrayList<String>();
        DirVistor.listImgFiles(fromDirName, fileNames);
        
        int imId = 0;
        for(String fileName: fileNames){
            MyImage image = new MyImage();
            File file = new File(fileName);
            image.loadFromFile(file);
            
            short[][][] content = image.getColorLattice();
            int inputWidth = image.getCols();
            int inputHeight = image.getRows();
            
            for(int count = 0; count < countsPerImg; count ++){
            	
                // Casting truncates, so top lies in 0 to inputHeight-height-1. For inputHeight 100
                // and height 40 it ranges 0 to 59, and the bottom row can reach 98 but never 99.
                int top = (int)((inputHeight - height) * Math.random());
                int left = (int)((inputWidth - width) * Math.random());
                
                int bottom = top + height - 1;
                int right = left + width - 1;
                short[][][] output = new short[3][bottom-top+1][right-left+1];

                for(int i = top; i <= bottom; i++)
                    for(int j = left; j <= right; j++){
	                    output[0][i - top][j-left] = content[0][i][j];
	                    output[1][i - top][j-left] = content[1][i][j];
	                    output[2][i - top][j-left] = content[2][i][j];
                    }

                String outputName = String.format("%s/%d.jpg", toDirName, imId++);
                MyImage.writeImage(output, outputName);
            }
        }
    }
    
    // resize images into the target directory, keeping their file names
    public void resize(String fromDirName, String toDirName, int height, int width, int images, int startID) throws IOException{
        ArrayList<String> fileNames = new ArrayList<String>();
        DirVistor.listImgFiles(fromDirName, fileNames);
        
        int index = startID;
        int count = 0;
        for(String fileName: fileNames){
            // The check uses the count before it is incremented. With images 2, counts 0, 1 and 2
            // pass and the fourth file stops the loop.
            if(count++ > images)
                break;
            
            MyImage image = new MyImage();
            File file = new File(fileName);
            image.loadFromFile(file);
            String fName = file.getName();
            
            short[][][] content = image.getColorLattice();
            MeanCompressor comp = new MeanCompressor();
            // The two false flags are passed through to MeanCompressor unchanged; their effect
            // depends on that class.
            short[][][] output = comp.compress(content, height, width, false, false);
            String outputName = String.format("%s/%s", toDirName, fName);
            MyImage.writeImage(output, outputName);
        }
    }
    
    // resize the image in place
    public void resize(String fromDirName, int height, int width) throws IOException{

      // Each output is written next to its source under the source's absolute path, so non-png
      // files are overwritten in place.
      ArrayList<String> fileNames = new ArrayList<String>();
      DirVistor.listImgFiles(fromDirName, fileNames);
      
      for(String fileName: fileNames){
          
          MyImage image = new MyImage();
          File file = new File(fileName);
          image.loadFromFile(file);
          String fName = file.getName();
          
          short[][][] content = image.getColorLattice();
          MeanCompressor comp = new MeanCompressor();
          short[][][] output = comp.compress(content, height, width, false, false);
         
          String outputFileName = file.getAbsolutePath();
          // Every ".png" in the whole path is replaced, directory names included. A png source
          // therefore gains a jpg sibling while the png itself stays.
          String outputFile = outputFileName.replace(".png", ".jpg");
          MyImage.writeImage(output, outputFile);
      }
  }
    
   /**
    * Writes each resized image as toDirName/<prefix>_2.jpg, where prefix is the file name up to
    * its first underscore. It prints the source and target paths of each file.
    */
   public void resizeForVIPeR(String fromDirName, String toDirName, int height, int width) throws IOException{
        ArrayList<String> fileNames = new ArrayList<String>();
        DirVistor.listImgFiles(fromDirName, fileNames);
        
        for(String fileName: fileNames){
            MyImage image = new MyImage();
            File file = new File(fileName);
            image.loadFromFile(file);
            
            String fName = file.getName();
            // With no underscore, indexOf returns -1, and substring then throws
            // StringIndexOutOfBoundsException.
            int pos = fName.indexOf("_");
            String className = fName.substring(0, pos);
            // Files sharing a prefix map to the same output name, so the one listed last
            // overwrites the others.
            String outputFileName = String.format("%s/%s_2.jpg", toDirName, className);
            
            short[][][] content = image.getColorLattice();
            MeanCompressor comp = new MeanCompressor();
            short[][][] output = comp.compress(content, height, width, false, false);

            MyImage.writeImage(output, outputFileName);
            System.out.printf("\n%s %s", fileName, outputFileName);
        }
    }
    
    /**
     * Runs the in-place resize to 300 by 300 on a single fixed directory.
     */
    public static void main(String[] args) throws IOException{
        ImageFormater formater = new ImageFormater();
        formater.resize("/Users/student/Documents/images/shop", 300, 300);
    }
}
