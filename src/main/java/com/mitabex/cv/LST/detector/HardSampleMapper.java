/*
 * Filters a set of labelled sample images down to the ones the current detector gets wrong,
 * passing those records through unchanged. Each image is written to a per-attempt temporary JPEG
 * and scanned by a HybridObjDetector created in setup. A record is kept when it is positive with
 * zero detections, or negative with at least one. Setup must run before map.
 */
package com.mitabex.cv.LST.detector;

import com.mitabex.cv.LST.Configurations;
import com.mitabex.cv.LST.io.FileUtil;
import com.mitabex.cv.LST.io.SampleImage;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Mapper;

public class HardSampleMapper extends
		Mapper<LongWritable, SampleImage, LongWritable, SampleImage> {

	HybridObjDetector detector = null;

	/**
	 * A record with null image bytes is dropped. An IOException is printed and the record is lost.
	 * An InterruptedException re-sets the interrupt flag and is rethrown unchecked.
	 */
	@Override
	public void map(LongWritable key, SampleImage value, Context context) {
		byte[] imContent = value.getFirstImContent();
		System.out.println(key + " " + value.getImageID() + " "
				+ value.getPositive());
		if (imContent != null) {
			Configurations.map_red_temp_dir = System
					.getProperty("java.io.tmpdir");
			// Same per-attempt file name as the scoring mapper: one file per attempt, overwritten
			// for each record.
			String fileName = String.format("%s/%s.jpg",
					Configurations.map_red_temp_dir, context.getTaskAttemptID());
			FileUtil.bytesToFile(imContent, 0, imContent.length, new File(
					fileName));

			try {
				detector.loadImage(fileName);
				int detected = detector.detect();
				try {
					// keep only misclassified samples
					if ((value.isPositive()&&detected==0)||(!value.isPositive()&&detected>0))
							context.write(key, value);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new RuntimeException(e);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike the scoring mapper, no bias.shift is applied, so the model's own rho decides which
	 * samples count as misclassified.
	 */
	@Override
	protected void setup(Context context) throws IOException,
			InterruptedException {
		Configuration conf = context.getConfiguration();
		detector = new HybridObjDetector();
		detector.loadDetector(conf.get("lst.file"), conf.get("detector.model"));
	}
}
