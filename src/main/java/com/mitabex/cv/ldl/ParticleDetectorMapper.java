/*
 * Counts classification errors over labelled sample images in a Hadoop map task. Each image's
 * bytes go to a local temp file, which the detector built in setup classifies. Misclassified
 * images are emitted under key 1 or -1 with a count of 1.
 */
package com.mitabex.cv.ldl;

import com.mitabex.cv.LST.Configurations;
import com.mitabex.cv.LST.io.FileUtil;
import com.mitabex.cv.LST.io.SampleImage;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Mapper;

public class ParticleDetectorMapper extends
		Mapper<LongWritable, SampleImage, IntWritable, IntWritable> {
	
	/**
	 * Stays null until setup builds it; Hadoop calls setup before any map call, so map depends on
	 * that order.
	 */
	ParticleDetector detector = null;

	@Override
	public void map(LongWritable key, SampleImage value, Context context) {
		byte[] imContent = value.getFirstImContent();
		System.out.println(key + " "+ value.getImageID()+" "+ value.getPositive());
		if (imContent != null) {
			Configurations.map_red_temp_dir = System
					.getProperty("java.io.tmpdir");
			// The name is keyed by task attempt ID, so successive map calls in one task overwrite
			// the same file.
			String fileName = String.format("%s/%s.jpg",
					Configurations.map_red_temp_dir, context.getTaskAttemptID());
			FileUtil.bytesToFile(imContent, 0, imContent.length, new File(
					fileName));
			try {
				boolean flag = detector.classifierColor(fileName, 0,0);
				try {
					// Key 1 counts positive samples the detector rejects and key -1 counts
					// negative samples it accepts; correct results emit nothing.
					if(value.isPositive()){
						if(!flag)
							context.write(new IntWritable(1), new IntWritable(1));
					}else {
						if(flag)
							context.write(new IntWritable(-1), new IntWritable(1));
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void setup(Context context) throws IOException,
			InterruptedException {
		Configuration conf = context.getConfiguration();
		detector = new ParticleDetector();
		// Model and list paths come from the job keys detector.model and lst.file; bias.shift
		// defaults to 0.
		detector.loadFromHDFS(conf, conf.get("detector.model"),
				conf.get("lst.file"));
		detector.setBias(conf.getFloat("bias.shift", 0));
	}
	
}
