/*
 * Turns each sample image into one feature vector keyed by its image ID. setup must run first: it
 * loads the templates from the path in the "lst.file" setting. map writes the image bytes to a
 * temp file and filters it at a single scale. It then max-pools the result inside the sample's
 * bounding box, asks every template for its feature, and joins the features in template order into
 * an ImageVectorScore that goes to the reducer.
 */
package com.mitabex.cv.LST.scorer;

import com.mitabex.cv.LST.Configurations;
import com.mitabex.cv.LST.LSTemplate;
import com.mitabex.cv.LST.LSTemplates;
import com.mitabex.cv.LST.MaxPooledImages;
import com.mitabex.cv.LST.MaxPooler;
import com.mitabex.cv.LST.io.FileUtil;
import com.mitabex.cv.LST.io.SampleImage;
import com.mitabex.cv.filter.FilterOperator;
import com.mitabex.cv.svm.SVMModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Mapper;

public class LSTVectorScoreMapper extends Mapper<LongWritable, SampleImage, IntWritable, ImageVectorScore> {
	
	/**
	 * Filled once in setup and only read in map, so the order of the templates fixes the layout of
	 * every output vector.
	 */
	LSTemplates lsts = new LSTemplates();
	SVMModel model = new SVMModel();
	
	@Override
	public void map(LongWritable key, SampleImage value, Context context) {
		byte[] imContent =value.getFirstImContent();
		System.out.println(key + " " + value.getImageID() + " " + value.getPositive());
		int lstSize = lsts.getLSTSize();
		double[][] scores = new double[lstSize][];
		LSTemplate lst  =null;
		// A record whose first image content is null produces no output at all.
		if (imContent != null){
			Configurations.map_red_temp_dir = System.getProperty("java.io.tmpdir");
			// The file is named after the task attempt, so each record handled by one attempt
			// overwrites the same file.
			String fileName = String.format("%s/%s.jpg",Configurations.map_red_temp_dir,context.getTaskAttemptID());
			FileUtil.bytesToFile(imContent, 0, imContent.length, new File(fileName));
			double[] scales = new double[1];
			scales[0] = 0.7;
			FilterOperator operator = new FilterOperator(scales,16);
			try {
				operator.filterImage(fileName);
				MaxPooler maxPooler = new MaxPooler();
				// Pooling is limited to the sample's bounding box, and the half size comes from
				// the operator's entry at indices (0, 0).
				MaxPooledImages maxPooled = maxPooler.maxPooling(operator.getFilteredImages(), operator.getHalfSize(0, 0), 
						value.getTopBBox(), value.getLeftBBox(),value.getBottomBBox(),value.getRightBBox());		
				ImageVectorScore vectorscore = new ImageVectorScore();
				vectorscore.setImageID(value.getImageID());
				vectorscore.setPositive(value.isPositive());
				int totalDim = 0;
				// The first pass stores each template's feature and adds up their lengths to size
				// the output, e.g. lengths 3 and 5 give totalDim 8.
				for (int i = 0; i < lstSize;i++){
					lst = lsts.getLST(i);
					scores[i] = lst.getHybridFeature(lst.getTopInImg(),lst.getLeftInImg(),maxPooled);					
					if (scores != null)
						totalDim += scores[i].length;
				}
				double[] finalScore = new double[totalDim];
				int index = 0;
				// The second pass copies features in template order, e.g. template 0 fills indices
				// 0 to 2 and template 1 fills indices 3 to 7.
				for (int i = 0; i< lstSize; i++){
					for (int j = 0; j< scores[i].length; j++){
						finalScore[index++] = scores[i][j];
					}
				}
				
				double totalScore = 0;
				
				vectorscore.setVector(finalScore);
				try {
					context.write(new IntWritable(value.getImageID()), vectorscore);
				} catch (InterruptedException e) {					
					// Restores the interrupt flag before wrapping, so code higher up can still see
					// the interruption.
					Thread.currentThread().interrupt();
					throw new RuntimeException(e);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void writeToTempFile(byte[] content,String fileName){
        try {
            File file = new File(fileName);
            FileOutputStream output = new FileOutputStream(file);
            output.write(content);
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	
	@Override
	protected void setup(Context context) throws IOException, InterruptedException {
		// The job configuration must set this key before the job runs.
		String lstFile = context.getConfiguration().get("lst.file");
		lsts.loadLSTsFromHDFS(lstFile);
	}

}
