/*
 * Compares one query patch against a grid of windows in other images by feature distance. Each
 * test clears an output folder, computes the query's feature vector once and saves the query patch
 * under distance 0.0. It then slides a fixed-size window over one or more source images. For each
 * window it prints the L2 distance and saves the patch as a JPEG named by that distance. Features
 * are texture vectors, SIFT-style descriptors or soft gradient histograms.
 */
package com.mitabex.cv.test;

import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.feature.sift.SiftDescriptor;
import com.mitabex.cv.feature.texture.TextureExtractor;
import com.mitabex.cv.utility.DistUtl;
import com.mitabex.cv.utility.FileUtility;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;

public class HoGMatchingTest {
	/**
	 * Copies a height×width block from content, indexed [channel][row][col], with (row,col) as its
	 * top-left corner. The block must lie inside content or indexing throws. The file name is the
	 * distance with four decimals.
	 */
	public static void writePatch(short[][][] content,int row,int col,int height,int width,double dist,String dir){
		short[][][] patch= new short[3][height][width];
		for(int i=row;i<row+height;i++)
			for(int j=col;j<col+width;j++){
				patch[0][i-row][j-col]=content[0][i][j];
				patch[1][i-row][j-col]=content[1][i][j];
				patch[2][i-row][j-col]=content[2][i][j];
			}		
		String fileName=String.format("%s/%.4f.jpg",dir,dist);
		MyImage.writeImage(patch, fileName);
	}
	
	public static void testGabor() throws IOException{
		FileUtility.clearDir(new File("/Users/jdoe/patchesHoG"));
		String queryImName="/Users/jdoe/fashion/7.jpg";
		MyImage queryIm=new MyImage();
		queryIm.loadFromFile(new File(queryImName));		
		short[][][] queryContent=queryIm.getColorLattice();
		int top=74;
		int left=163;
		int height=40;
		int width=40;
		// The region is given by its corners: (74,163) as top-left and (114,203) as bottom-right,
		// a 40×40 box.
		double[] hog1=TextureExtractor.getTextureFea(queryIm.getGrayLattice(), top, left, top+height, left+width);
		writePatch(queryContent, top,left,height,width,0.0,"/Users/jdoe/patchesHoG");	
		for(int id=0;id<3;id++){
			// Loads source images 8.jpg, 9.jpg and 10.jpg, since id runs from 0 to 2.
			String srcImName=String.format("/Users/jdoe/fashion/%d.jpg",id+8);
			MyImage srcIm=new MyImage();
			srcIm.loadFromFile(new File(srcImName));
			short[][][] srcContent=srcIm.getColorLattice();
			int step=8;
			int rows=srcContent[0].length;
			int cols=srcContent[0][0].length;
			// Windows start 20 pixels in and step by 8. For example, 300 rows gives (300-40-40)/8
			// = 27 windows. The last top is 20+26·8 = 228, so its bottom is 268, inside the
			// 20-pixel margin.
			int rowSteps=(rows-40-height)/step;
			int colSteps=(cols-40-width)/step;
			for(int i=0;i<rowSteps;i++)
				for(int j=0;j<colSteps;j++){
					double []hog2=TextureExtractor.getTextureFea(srcIm.getGrayLattice(), i*step+20,j*step+20,i*step+20+height,j*step+20+width);
					double dist=DistUtl.L2Dist(hog1, hog2);
					System.out.printf("\n%.4f,%d,%d,",dist,i*16,j*16);
					writePatch(srcContent, i*step+20,j*step+20,height,width,dist,"/Users/jdoe/patchesHoG");
				}
		}						
	}
	
	public static void testSift() throws IOException{
		FileUtility.clearDir(new File("/Users/jdoe/patchesSift"));
		String queryImName="/Users/jdoe/UIUC/sport_images/0493.jpg";
		MyImage queryIm=new MyImage();
		queryIm.loadFromFile(new File(queryImName));		
		short[][] queryContent=queryIm.getGrayLattice();
		int top=200;
		int left=88;
		int radius=40;
		int wins=4;
		int oris=8;
		SiftDescriptor siftDesc=new SiftDescriptor();
		// The descriptor is centred at (top,left) with the given radius, using 4 windows and 8
		// orientation bins.
		double[] hog1=siftDesc.calFeature(queryContent, top, left, radius, wins, oris);
		// The saved patch is the 80×80 square around the centre, so its corner is the centre minus
		// radius.
		writePatch(queryIm.getColorLattice(), top-radius,left-radius,radius*2,radius*2,0.0,"/Users/jdoe/patchesSift");	
		for(int id=0;id<1;id++){
			String srcImName=String.format("/Users/jdoe/UIUC/sport_images/0508.jpg");
			MyImage srcIm=new MyImage();
			srcIm.loadFromFile(new File(srcImName));
			short[][] srcContent=srcIm.getGrayLattice();
			int step=8;
			int rows=srcContent.length;
			int cols=srcContent[0].length;
			// Centres start at radius, so each patch corner is i*step. For 400 rows, (400-80)/8 =
			// 40 windows. The last centre is 352, which reaches row 392.
			int rowSteps=(rows-2*radius)/step;
			int colSteps=(cols-2*radius)/step;
			for(int i=0;i<rowSteps;i++)
				for(int j=0;j<colSteps;j++){
					double []hog2=siftDesc.calFeature(srcContent, i*step+radius,j*step+radius,radius,wins, oris);
					double dist=DistUtl.L2Dist(hog1, hog2);
					System.out.printf("\n%.4f,%d,%d,",dist,i*16,j*16);
					writePatch(srcIm.getColorLattice(), i*step,j*step,radius*2,radius*2,dist,"/Users/jdoe/patchesSift");
				}
		}						
	}
	
	public static void testHoG() throws IOException{
		FileUtility.clearDir(new File("/Users/jdoe/patchesHoG"));
		String queryImName="/Users/jdoe/UIUC/sport_images/0493.jpg";
		MyImage queryIm=new MyImage();
		queryIm.loadFromFile(new File(queryImName));		
		short[][][] queryContent=queryIm.getColorLattice();
		int top=160;
		int left=48;
		int cellSize=10;
		int cellRows=8;
		int cellCols=8;
		// Uses 8×8 cells of 10 pixels with 9 bins, an 80×80 region whose top-left is (160,48),
		// computed on the colour lattice.
		double[] hog1=HoGOperator.calSoftHoG(top, left,cellSize,cellRows,cellCols,9, queryContent);
		writePatch(queryContent, top,left,cellSize*cellRows,cellSize*cellCols,0.0,"/Users/jdoe/patchesHoG");	
		for(int id=0;id<1;id++){
			String srcImName=String.format("/Users/jdoe/UIUC/sport_images/0508.jpg");
			MyImage srcIm=new MyImage();
			srcIm.loadFromFile(new File(srcImName));
			short[][][] srcContent=srcIm.getColorLattice();
			int rows=srcContent[0].length;
			int cols=srcContent[0][0].length;
			// Windows snap to the 10-pixel cell grid. For 300 rows, 300/10-8 = 22 windows. The
			// last top is 210 and its bottom is 290.
			int rowSteps=rows/cellSize-cellRows;
			int colSteps=cols/cellSize-cellCols;
			for(int i=0;i<rowSteps;i++)
				for(int j=0;j<colSteps;j++){
					double []hog2=HoGOperator.calSoftHoG(i*cellSize, j*cellSize, cellSize, cellRows, cellCols, 9, srcContent);
					double dist=DistUtl.L2Dist(hog1, hog2);
					System.out.printf("\n%.4f,%d,%d,",dist,i*16,j*16);
					writePatch(srcContent, i*cellSize,j*cellSize,cellSize*cellRows,cellSize*cellCols,dist,"/Users/jdoe/patchesHoG");
				}
		}						
	}
	
	/**
	 * Only the gradient-histogram test runs; the other two must be called here to use them.
	 */
	public static void main(String[] args) throws IOException{
		testHoG();
	}

}
