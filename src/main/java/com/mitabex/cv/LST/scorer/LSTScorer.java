/*
 * Scores a set of templates against positive sample images in rounds. Each round filters its
 * images with FilterOperator at one scale with 16 channels, max-pools them, and lets every
 * template score every pooled image through scoreByGabor. Scores go into posData by round,
 * template and image, and the batch score method allocates posData before any round runs.
 * responseCheck separately prints the spread of pooled responses at each template's active bases
 * for one image.
 */
package com.mitabex.cv.LST.scorer;

import com.mitabex.cv.LST.ActiveBase;
import com.mitabex.cv.LST.LSTemplate;
import com.mitabex.cv.LST.LSTemplates;
import com.mitabex.cv.LST.MaxPooledImages;
import com.mitabex.cv.LST.MaxPooler;
import com.mitabex.cv.filter.FilterOperator;
import com.mitabex.cv.utility.DirVistor;

import java.io.IOException;
import java.util.ArrayList;

public class LSTScorer {
	
	/**
	 * Must be set through setPosDir before score(int, int) lists the images.
	 */
	String posSampleDir = null;
	String negSampleDir = null;
	
	int right = 0;
	int left = 0;
	int bottom = 0;
	int top = 0;
	int halfSize = 0;	
	LSTemplates lsts = null;
	
	/**
	 * Indexed posData[round][template][image]; each round's block is allocated when that round is
	 * scored.
	 */
	double[][][] posData = null;
	double[][][] negData = null;
	
	public LSTScorer(LSTemplates lsts){
		this.lsts = lsts;
	}
	
	public void setPosDir(String posSampleDir){
		this.posSampleDir = posSampleDir;
	}
	
	/**
	 * For one image, prints the 16 pooled responses at each active base's (yInBBox, xInBBox)
	 * position and their population standard deviation. It then prints the mean deviation per
	 * template and the mean over all templates. A base whose 16 responses are all equal
	 * contributes 0.
	 */
	public void responseCheck(String fileName) throws IOException{
		double[] scales = new double[1];
		scales[0] = 0.7;
		FilterOperator operator = new FilterOperator(scales,16);
		operator.filterImage(fileName);	
		MaxPooler maxPooler = new MaxPooler();
		MaxPooledImages maxPooled = maxPooler.maxPooling(operator.getFilteredImages(), operator.getHalfSize(0, 0), 0, 0,159,95);		
		double[][][] maxImage = maxPooled.getMaxPooled(0);
		int lstSize = lsts.getLSTSize();
		double varSum = 0;
		double varAvg = 0;
		for (int i =0; i<lstSize;i++){
			varSum = 0;
			LSTemplate lst = lsts.getLST(i);
			int basis = lst.getBasisNum();
			for (int j = 0; j< basis; j++){
				ActiveBase base = lst.getABase(j);
				int row = maxPooled.getRows();
				int col = maxPooled.getCols();
				System.out.println();
				double resMean = 0;
				for (int ori =0;ori<16;ori++)					
					resMean += maxImage[ori][base.yInBBox][base.xInBBox];
				resMean /= 16;
				double var =0;
				for (int ori =0;ori<16;ori++){
					System.out.printf("%d:%.4f,", ori,maxImage[ori][base.yInBBox][base.xInBBox]);
					var += (maxImage[ori][base.yInBBox][base.xInBBox] - resMean)
									*(maxImage[ori][base.yInBBox][base.xInBBox] - resMean);
				}					
				var /= 16;
				// Adds the standard deviation, the square root of the variance over 16 channels,
				// to the template's total.
				varSum += Math.sqrt(var);
				System.out.printf("v:%.4f at row:%d, col:%d", Math.sqrt(var),base.yInBBox, base.xInBBox);
			}
			varAvg += varSum/basis;
			System.out.printf("\naverage var is:%.4f ", varSum/basis);
		}
		System.out.printf("\ntotal var avg:%.4f", varAvg/lstSize);
	}
	
	/**
	 * The files are filtered and pooled together, so pooled image j comes from files.get(j).
	 * Prints each template's scores and their mean, then each image's mean score over all
	 * templates.
	 */
	public void score(int round, ArrayList<String> files) throws IOException{
		double[] scales = new double[1];
		scales[0] = 0.7;
		
		FilterOperator operator = new FilterOperator(scales,16);
		operator.filterImages(files);
		
		MaxPooler maxPooler = new MaxPooler();
		MaxPooledImages maxPooled = maxPooler.maxPooling(operator.getFilteredImages(), operator.getHalfSize(0, 0), 0, 0,159,95);		
		
		int lstSize = lsts.getLSTSize();
		LSTemplate lst = null;
		double score;
		int images = operator.getFilteredImages().getImageNum();
		posData[round] = new double[lstSize][images];
		
		double allavg = 0d;
		double[] sum = new double[images];
		for (int i = 0; i< lstSize; i++){
			System.out.println();
			lst =lsts.getLST(i);
			double avg = 0d;
			for (int j = 0; j< images; j++){
				score = 0;				
				// Each template is scored at its own top/left placement inside image j's pooled
				// map.
				score = lst.scoreByGabor(lst.getTopInImg(), lst.getLeftInImg(), maxPooled.getMaxPooled(j));	
				posData[round][i][j] = score;
				avg += score;
				System.out.printf("%.4f,", score);
			}	
			avg /= images;
			allavg += avg;
			System.out.printf("...%.4f",avg);
		}
		System.out.println();
		// sum starts at zeros, so each entry is the column total down posData[round] for that
		// image.
		for (int i = 0; i< sum.length; i++){
			for (int j = 0; j< lstSize; j++)
				sum[i] += posData[round][j][i];
			System.out.printf("%.4f,", sum[i]/lstSize);
		}
		System.out.printf("\nall avg:%.4f", allavg/lstSize);
	}
	
	/**
	 * Takes the first min(maxFiles, listed) images in listing order and scores them in rounds of
	 * imagesPerRound, plus a shorter final round for any remainder. With 1005 files and 10 per
	 * round, rounds is 100 and left is 5, so round 100 scores 5 images; with 1000 files the extra
	 * posData row stays null.
	 */
	public void score(int imagesPerRound, int maxFiles) throws IOException {
		 ArrayList<String> fileNames = new  ArrayList<String>();
		 DirVistor.listImgFiles(posSampleDir, fileNames);
		 int files = Math.min(maxFiles, fileNames.size());
		 int rounds = files/imagesPerRound;
		 int left = files%imagesPerRound;
		 int imageIndex = 0;
		 posData = new double[rounds+1][][];
		 for (int i = 0; i < rounds; i++){
			 System.out.printf("\nbegin round:%d",i);
			 ArrayList<String> imageSet = new ArrayList<String>();
			 for (int j = 0; j< imagesPerRound; j++){
				 imageSet.add(fileNames.get(imageIndex++));
			 }
			 for (int j = 0; j<imageSet.size();j++){							
			 }
			 score(i,imageSet);
		 }
		 ArrayList<String> imageSet = new ArrayList<String>();
		 for (int i = 0; i< left; i++){
			 imageSet.add(fileNames.get(imageIndex++));
		 }
		 if (left !=0)
			 score(rounds,imageSet);
	}
	
	public static void main(String[] args) throws IOException {
		LSTemplates lsts = new LSTemplates();
		lsts.loadLinedLSTs("/Users/example-user/sketch_person.data");
		LSTScorer scorer = new LSTScorer(lsts);
		scorer.setPosDir("/Users/example-user/LST/train/pos_96X160");
		
		scorer.score(10,1000);
	}
	

}
