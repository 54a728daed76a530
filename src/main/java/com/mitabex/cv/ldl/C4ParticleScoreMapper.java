/*
 * For each sample, writes its first image bytes to a temporary JPEG, reads it back as a grayscale
 * lattice and emits one ImageScore per loaded particle, keyed by particle ID, carrying the image
 * ID, the label and that particle's score at (0, 0). setup loads the particles from HDFS before
 * any map call, and samples with null content emit nothing. Keying by particle ID lets the reducer
 * gather every image's score for one particle.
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

/**
 * C4 ldl的打分map
 *
 */
public class C4ParticleScoreMapper extends
		Mapper<LongWritable, SampleImage, IntWritable, ImageScore> {
	/**
	 * Filled once in setup and read by every map call of this task.
	 */
	C4BlockParticles particles = new C4BlockParticles();

	@Override
	public void map(LongWritable key, SampleImage value,Context context) {
		// 针对当前图片 的 imageID key，以及 样本
		byte[] imContent = value.getFirstImContent();
		System.out.println(key + " " + value.getImageID() + " "
				+ value.getPositive());
		int particleNum = particles.getParticleNum();
		C4BlockParticle particle = null;
		// 把字节转化为灰度存在lattice
		if (imContent != null) {
			// Resets the shared static temp folder to the JVM temp folder on each sample that has
			// image bytes.
			Configurations.map_red_temp_dir = System.getProperty("java.io.tmpdir");
			// The name comes from the task attempt ID, so samples in one task overwrite the same
			// file while separate attempts use separate files.
			String fileName = String.format("%s/%s.jpg",
					Configurations.map_red_temp_dir, context.getTaskAttemptID());
			FileUtil.bytesToFile(imContent, 0, imContent.length, new File(
					fileName));

			MyImage image = new MyImage();
			try {
				image.loadFromFile(new File(fileName));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			short[][] im = image.getGrayLattice();
			try {
				// 对图片用所有粒子计算分数
				for (int i = 0; i < particleNum; i++) {
					particle = particles.particles.get(i);
					// 打分
					ImageScore imscore = new ImageScore();
					imscore.setImageID(value.getImageID());
					imscore.setPositive(value.isPositive());
					double score = 0;
					// Scoring at (0, 0) places the particle's window at the image's top-left
					// corner, not at a detected position.
					score = particle.score(0, 0, im);
					imscore.setHogScore(score);
					try {
						// A new key object is made per write; the value carries the label so the
						// reducer can keep positives and negatives apart.
						context.write(new IntWritable(particle.getParticleID()),imscore);
					} catch (InterruptedException e) {
						// Restores the interrupt flag before wrapping, so the framework can still
						// see the interruption.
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
	 * Replaces the file with the whole array; an IOException is printed, not thrown.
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

	/**
	 * Runs once per task before map, reading the particle model from a fixed HDFS path.
	 */
	@Override
	protected void setup(Context context) throws IOException,
			InterruptedException {
		// 在map之前发生
		particles.loadFromHDFS(context.getConfiguration(), "/detection/human/c4ldlmodel30000.data");
	}
}
