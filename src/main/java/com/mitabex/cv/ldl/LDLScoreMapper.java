/*
 * Scores each input image against every block particle and emits one ImageScore per particle,
 * keyed by particle ID, so one reducer call receives all image scores for one particle. setup
 * loads the particle set from HDFS before any map call. map then writes the record's first image
 * bytes to a local temporary file, decodes that file and scores its color lattice with each
 * particle in turn. Records whose first image content is null produce no output.
 */
package com.mitabex.cv.ldl;

import com.mitabex.cv.LST.Configurations;
import com.mitabex.cv.LST.io.FileUtil;
import com.mitabex.cv.LST.io.SampleImage;
import com.mitabex.cv.LST.scorer.ImageScore;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Mapper;

public class LDLScoreMapper extends Mapper<LongWritable, SampleImage, IntWritable, ImageScore> {
	/**
	 * Filled once per task in setup and only read in map.
	 */
	BlockParticles particles = new BlockParticles();
	
	@Override
	public void map(LongWritable key, SampleImage value, Context context){
		byte[] imContent = value.getFirstImContent();
		System.out.println(key +" " +value.getImageID() + " " + value.getPositive());
		int particleNum = particles.getParticleNum();
		BlockParticle particle = null;
		if(imContent != null){
			Configurations.map_red_temp_dir = System.getProperty("java.io.tmpdir");
			// The name uses the task attempt ID, so concurrent tasks on one node write distinct
			// files, while successive records in one task overwrite the same file.
			String fileName = String.format("%s/%s.jpg", Configurations.map_red_temp_dir, context.getTaskAttemptID());
			FileUtil.bytesToFile(imContent, 0, imContent.length, new File(fileName));
			MyImage image = new MyImage();
			try {
				image.loadFromFile(new File(fileName));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			short[][][] im = image.getColorLattice();
			
			try {
				for(int i = 0; i < particleNum; i ++){
					particle = particles.particles.get(i);
					ImageScore imscore = new ImageScore();
					imscore.setImageID(value.getImageID());
					imscore.setPositive(value.isPositive());
					double score = 0;
					// Every particle is scored at offset (0, 0) of the full lattice.
					score = particle.score(0, 0, im);
					imscore.setHogScore(score);
					try {
						context.write(new IntWritable(particle.getParticleID()), imscore);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new RuntimeException(e);
					}
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} 
	}
	
	/**
	 * Writes the whole array to the named file, printing I/O errors rather than throwing them.
	 */
	public void writeToTempFile(byte[] content, String fileName){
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
	protected void setup(Context context) throws java.io.IOException, InterruptedException {
		// Runs once per task before the first map call, so particles is populated when map reads
		// getParticleNum.
		particles.loadFromHDFS(context.getConfiguration(), "/detection/human/ldlmodel40000-form.data");
		
	}
}
