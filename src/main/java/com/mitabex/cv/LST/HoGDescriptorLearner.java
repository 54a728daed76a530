package com.mitabex.cv.LST;

import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.utility.MyImage;
import com.mitabex.math.prob.KLDistUtl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 
 * This class is used to generate the HoG descriptor vector from the images
 *		in the sample set, using KL-divergence as distance measure.
 *		We calculate the HoG vector using the simple algorithm: "ALL data points are regarded as candidates
 *		for HoG, we consider the HoG vector in each data point as a center of hypersphere with radius epsilon,
 *		and the number of points in the sphere as a relative degree of the likelihood, therefore, the point
 *		with maximum points in the sphere is the typical point and can be as the generated HoG."
 *
 */
public class HoGDescriptorLearner {

	
	public void learnHoG(ArrayList<String> fileNames, Rectangle lstWin, int cellSize, int hogLen, double epsi, ArrayList<double[]> hogsOutput) throws IOException{
		//1. calculate the number of cells in the LST-windows
		int cellRows = (lstWin.bottom - lstWin.top + 1) / cellSize;  
		int cellCols = (lstWin.right - lstWin.left + 1) / cellSize;
		
		double[][] hogs = new double[fileNames.size()][];
		
		//2. get the soft hog decriptor vector for each registered image
		int index = 0;
		for(String fileName : fileNames){
			MyImage image = new MyImage();
			image.loadFromFile(new File(fileName));
			short[][] im = image.getGrayLattice();
			
			double[] softHoG = HoGOperator.calSoftHoG(lstWin.top, lstWin.left, cellSize, cellRows, cellCols, hogLen, im);
			//exception process
			if(softHoG==null){
				return;
			}
			hogs[index++] = softHoG;
		}
		
		//3. calculate the number of neighbor's distance distribution
		selectHoG(hogs, hogsOutput, epsi);
		
	}
	
	public void selectHoG(double[][] hogsInput, ArrayList<double[]> hogsOutput, double epsi){

		int[] covers = new int[hogsInput.length];
		
		
		//normalized average of all the input HoG vectors
		double[] avg = new double[hogsInput[0].length];
		double sum=0.0f;
		for(int i=0; i<hogsInput.length; ++i){
			for(int j=0; j<avg.length; ++j){
				avg[j]+=hogsInput[i][j];
				sum+=hogsInput[i][j];
			}
		}
		
		for(int i=0; i<avg.length;++i){
			avg[i]/=sum;
		}
		
		
		for(int i=0; i<hogsInput.length; ++i){
			double[] hog1 = hogsInput[i];
			for(int j=0; j<hogsInput.length; ++j){
				double[] hog2 = hogsInput[j];
				double dist = KLDistUtl.dist(hog1, hog2);
				if(dist<=epsi){
					++covers[i];
				}
			}
		}
		
		//Find the point the max points within its neighbors
		int maxCovers = -1;
		int bestHoGIndex = 0;
		for(int i=0; i<covers.length; ++i){
			if(covers[i]>maxCovers){
				maxCovers = covers[i];
				bestHoGIndex = i;
			}
		}
		
		hogsOutput.add(hogsInput[bestHoGIndex]);
		
		Arrays.sort(covers);
		for(int i=0; i<covers.length; ++i)
			System.out.println(covers[i]);
		
		for(int i=0; i<hogsInput[0].length;++i){
			System.out.printf("%.4f,", hogsInput[covers.length-1][i]);
		}
		System.out.println();
		System.out.printf("%d,", avg.length);
		for(int i=0; i<avg.length; ++i){
			System.out.printf("%.4f,", avg[i]);
		}
	}
	
}
