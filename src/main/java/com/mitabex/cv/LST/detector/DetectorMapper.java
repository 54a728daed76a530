/*
 * Runs the sliding-window detector on each input image and emits its true class beside the
 * detector's verdict. Each record's first image is written to a local temporary JPEG, then loaded
 * and scanned by a HybridObjDetector built once in setup. The mapper emits the label (1 for
 * positive, -1 for negative) as the key and 1 or 0 as the value, depending on whether any window
 * fired. Setup must run before map, because map uses the detector that setup creates and
 * configures.
 */
package com.mitabex.cv.LST.detector;

import com.mitabex.cv.LST.Configurations;
import com.mitabex.cv.LST.io.FileUtil;
import com.mitabex.cv.LST.io.SampleImage;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Mapper;

public class DetectorMapper extends
		Mapper<LongWritable, SampleImage, IntWritable, IntWritable> {

	HybridObjDetector detector = null;

	/**
	 * Records with no image bytes are skipped without output. An IOException from loading or
	 * detection is printed and the record is dropped. An InterruptedException restores the
	 * thread's interrupt flag and is rethrown unchecked, since map declares no checked exceptions.
	 */
	@Override
	public void map(LongWritable key, SampleImage value, Context context) {
		byte[] imContent = value.getFirstImContent();
		System.out.println(key + " " + value.getImageID() + " "
				+ value.getPositive());
		if (imContent != null) {
			// The shared temp-directory setting is overwritten on every record with the JVM's
			// local temporary directory.
			Configurations.map_red_temp_dir = System
					.getProperty("java.io.tmpdir");
			// The file name comes from the task attempt ID, so each attempt reuses one file and
			// overwrites it record after record, instead of filling the disk.
			String fileName = String.format("%s/%s.jpg",
					Configurations.map_red_temp_dir, context.getTaskAttemptID());
			FileUtil.bytesToFile(imContent, 0, imContent.length, new File(
					fileName));

			try {
				detector.loadImage(fileName);
				int detected = detector.detect();
				try {
					int label = 0;
					if (value.isPositive())
						label = 1;
					else
						label = -1;
					// The value is a yes/no hit flag rather than a count: 3 firing windows and 1
					// firing window both emit 1.
					context.write(new IntWritable(label), new IntWritable(
							detected > 0 ? 1 : 0));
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
	 * Reads the template file path from lst.file and the SVM model path from detector.model. It
	 * then adds bias.shift (0 when unset) to rho[0] of the loaded model before any record is
	 * mapped.
	 */
	@Override
	protected void setup(Context context) throws IOException,
			InterruptedException {
		Configuration conf = context.getConfiguration();
		detector = new HybridObjDetector();
		detector.loadDetector(conf.get("lst.file"), conf.get("detector.model"));
		detector.model.rho[0] += conf.getFloat("bias.shift", 0);
	}
}
