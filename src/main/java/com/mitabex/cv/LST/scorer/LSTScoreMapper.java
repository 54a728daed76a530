/*
 * Scores each sample image against every loaded template inside a Hadoop map task. setup loads the
 * templates from the HDFS path in the "lst.file" configuration key, and it must run before map.
 * map writes the image bytes to a temp jpg and filters it at one scale. It then max-pools the
 * filtered images inside the sample's bounding box and emits, for each template, a Gabor score and
 * a global HoG score keyed by template ID. A sample whose first image content is null produces no
 * output.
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Mapper;

public class LSTScoreMapper extends
		Mapper<LongWritable, SampleImage, IntWritable, ImageScore> {
	/**
	 * This is shared by all map calls of the task and is filled once in setup, so it is empty
	 * until setup has run.
	 */
	LSTemplates lsts = new LSTemplates();

	/**
	 * Get the byte array of an image and do the following. <li> Write the image
	 * content to a temp jpg file.</li> <li> Use the image filter to do the
	 * transform. </li> <li> Do max pooling and output pooled images. </li> <li>
	 * Score each LST template. </li>
	 * 
	 * @param key
	 * @param value
	 * @param context
	 */
	@Override
	public void map(LongWritable key, SampleImage value, Context context) {

		byte[] imContent = value.getFirstImContent();
		
		System.out.println(key + " " + value.getImageID() + " "
				+ value.getPositive());
		int lstSize = lsts.getLSTSize();
		LSTemplate lst = null;
		if(imContent != null) {
			// This overwrites a static field, so any other code reading map_red_temp_dir sees the
			// JVM temp directory after the first image.
			Configurations.map_red_temp_dir = System.getProperty("java.io.tmpdir");
			// The name depends only on the task attempt ID, so every map call in one attempt
			// reuses and overwrites the same file.
			String fileName = String.format("%s/%s.jpg",
					Configurations.map_red_temp_dir, context.getTaskAttemptID());
			FileUtil.bytesToFile(imContent, 0, imContent.length, new File(
						fileName));
			// With only one scale, index 0 is the only entry, which is why getHalfSize(0, 0),
			// getMaxPooled(0) and getUnfilteredImage(0) all use it.
			double[] scales = new double[1];
			scales[0] = 0.7;
			FilterOperator operator = new FilterOperator(scales, 16);
			try{
			operator.filterImage(fileName);
			MaxPooler maxPooler = new MaxPooler();
			MaxPooledImages maxPooled = maxPooler.maxPooling(operator
					.getFilteredImages(), operator.getHalfSize(0, 0), value.getTopBBox(), value.getLeftBBox(), value.getBottomBBox(), value.getRightBBox());
			
			for (int i = 0; i < lstSize; i++) {
				lst = lsts.getLST(i);
				// A new ImageScore is built per template so that each emitted record carries its
				// own scores.
				ImageScore imscore = new ImageScore();
				imscore.setImageID(value.getImageID());
				imscore.setPositive(value.isPositive());
				double score = 0;
				
				score = lst.scoreByGabor(lst.getTopInImg(), lst.getLeftInImg(), maxPooled.getMaxPooled(0));
				imscore.setGaborScore(score);
				
				score = lst.scoreByGlobalHoG(lst.getTopInImg(),
						lst.getLeftInImg(),maxPooled.getMaxPooled(0), maxPooled.getUnfilteredImage(0));
				
				imscore.setHogScore(score);
				try {
					context.write(new IntWritable(lst.getLSTID()), imscore);
				} catch (InterruptedException e) {
					// map cannot throw InterruptedException, so the interrupt flag is restored
					// before wrapping.
					Thread.currentThread().interrupt();
					throw new RuntimeException(e);
				}
			}
		        
		
			}
			catch (IOException e) {
			// A filtering or pooling IOException fails the whole map task instead of skipping the
			// image.
			throw new RuntimeException(e);
			}	
		}
	}

	/**
	 * IO errors are printed and swallowed, so the caller cannot tell whether the file was written.
	 */
	public void writeToTempFile(byte[] content, String fileName) {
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
	protected void setup(Mapper<LongWritable, SampleImage, IntWritable, ImageScore>.Context context)
			throws IOException, InterruptedException {

		System.out.println(Configurations.lst_templates_file);
		lsts.loadLinedLSTsFromHDFS(context.getConfiguration(), context
				.getConfiguration().get("lst.file"));
	}

}
