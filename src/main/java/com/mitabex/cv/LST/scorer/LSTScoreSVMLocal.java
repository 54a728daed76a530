/*
 * Computes template features directly from local image files and trains an SVM on them without
 * saving a model. loadFeature filters one image set at a single scale, max-pools the results and
 * scores every image against every template in lsts, so lsts must be set before train runs. main
 * reads the template file and two image directories from its arguments and trains on the first
 * five images of each.
 */
package com.mitabex.cv.LST.scorer;

import com.mitabex.cv.LST.LSTemplate;
import com.mitabex.cv.LST.LSTemplates;
import com.mitabex.cv.LST.MaxPooledImages;
import com.mitabex.cv.LST.MaxPooler;
import com.mitabex.cv.filter.FilterOperator;
import com.mitabex.cv.svm.SVMTrainer;
import com.mitabex.cv.utility.DirVistor;

import java.io.IOException;
import java.util.ArrayList;

public class LSTScoreSVMLocal {
	LSTemplates lsts = null;
	
	public LSTScoreSVMLocal() {
	}
	
	private   double[][] loadFeature(ArrayList<String> files)throws IOException{
		
		double[] scales = new double[1];
		// Two columns per template: column 2*i holds the global HoG score at the template's own
		// position, and 2*i+1 the Gabor score at offset 0,0. Rows follow the order of the filtered
		// images.
		double[][] data = new double[files.size()][lsts.getLSTSize()*2];
		scales[0] = 0.7;
		FilterOperator operator = new FilterOperator(scales, 16);
		operator.filterImages(files);
		MaxPooler maxPooler = new MaxPooler();
				// Pooling uses the half size of filter 0,0 and the same fixed region bounds for
				// every image.
				MaxPooledImages maxPooled = maxPooler.maxPooling(operator
						.getFilteredImages(), operator.getHalfSize(0, 0), 0, 0, 159, 95);
	
		int lstSize = lsts.getLSTSize();
		LSTemplate lst = null;
		
		int images = operator.getFilteredImages().getImageNum();
		double allavg = 0;
		double[] sum = new double[images];
		for (int i = 0; i < lstSize; i++) {
			lst = lsts.getLST(i);
			
			for(int j = 0; j < images; j++) {
			 double s = 0;
			 
			 s = lst.scoreByGlobalHoG(lst.getTopInImg(), lst.getLeftInImg(), maxPooled.getMaxPooled(j), maxPooled.getUnfilteredImage(j));
			 
			 data[j][2 * i] = s;
			 data[j][2*i+1] = lst.scoreByGabor(0, 0, maxPooled.getMaxPooled(j));
			 
			}
			
		}
		
		// Prints one line per image, showing only the even columns, which hold the global HoG
		// scores.
		for(int i = 0; i < images; i++) {
			System.out.println();
			for(int j = 0; j < lstSize; j++) {
				System.out.printf("%.4f,", data[i][j*2]);
			}
		}
		
		return data;
	}
	
	public void train(ArrayList<String> posSamples, ArrayList<String> negSamples) throws IOException {
		
		
		// Positive and negative features are computed by separate filter runs over their own file
		// lists.
		double[][] posData = loadFeature(posSamples);
		System.out.println("neg sample!!!");
		double[][] negData = loadFeature(negSamples);
		
		SVMTrainer trainer = new SVMTrainer();
		trainer.loadData(posData, negData);
		trainer.train();

		trainer.errorRate();

	}
	
	public static void main(String argv[]) throws IOException {
	
				LSTemplates lsts = new LSTemplates();
				lsts.loadLinedLSTs(argv[0]);
				ArrayList<String> posFiles = new ArrayList<String>();
				DirVistor.listImgFiles(argv[1], posFiles);
				ArrayList<String> negFiles = new ArrayList<String>();
				DirVistor.listImgFiles(argv[2], negFiles);
				
				ArrayList<String> posFiles1 = new ArrayList<String>();
				int posNum=5;
				int negNum = 5;
				
				// Throws if either directory holds fewer than five images.
				for(int i = 0; i < posNum; i++)
					posFiles1.add(posFiles.get(i));
				ArrayList<String> negFiles1 = new ArrayList<String>();
				for(int i= 0; i < negNum; i++)
					negFiles1.add(negFiles.get(i));
				LSTScoreSVMLocal svm = new LSTScoreSVMLocal();
				svm.lsts = lsts;
				svm.train(posFiles1, negFiles1);
			
		
	}
	
	
}
