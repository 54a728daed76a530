/*
 * Hadoop mapper that scores each input image against every patch feature and emits one score per
 * patch. setup reads the "patch.file" configuration entry and loads the patch list before any map
 * call. map then uses that list. For an image with content, map writes the bytes to a temporary
 * JPEG, reloads it as a color lattice and runs each patch's score on it. It emits an ImageScore
 * keyed by patch ID, so the reducer sees every image's score for one patch together. Images
 * without content emit nothing.
 */
package com.mitabex.cv.scorer;

import com.mitabex.cv.LST.Configurations;
import com.mitabex.cv.LST.io.FileUtil;
import com.mitabex.cv.LST.io.SampleImage;
import com.mitabex.cv.LST.scorer.ImageScore;
import com.mitabex.cv.fpursuit.patch.PursuitablePatchFea;
import com.mitabex.cv.fpursuit.patch.PursuitablePatches;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Mapper;

public class ScoreMapper extends Mapper<LongWritable, SampleImage, IntWritable, ImageScore> {
	ArrayList<PursuitablePatchFea> patches = null;

	@SuppressWarnings("deprecation")
	@Override
	public void map(LongWritable key, SampleImage value, Context context) {
		byte[] imContent = value.getFirstImContent();

		System.out.println(key + " " + value.getImageID() + " " + value.getPositive());

		// The patch list comes from setup, which the framework runs before the first map call.
		int patchNum = this.patches.size();
		PursuitablePatchFea patch = null;

		if (imContent != null) {
			// write the image temp file
			Configurations.map_red_temp_dir = System.getProperty("java.io.tmpdir");
			// The name comes from the task attempt ID, so each attempt uses its own file and later
			// images in the same attempt overwrite it.
			String fileName = String.format("%s/%s.jpg", Configurations.map_red_temp_dir, context.getTaskAttemptID());
			FileUtil.bytesToFile(imContent, 0, imContent.length, new File(fileName));

			MyImage image = new MyImage();
			try {
				image.loadFromFile(new File(fileName));
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			// The same lattice is reused as input for every patch in the loop below.
			short[][][] content = image.getColorLattice();
			
			// process the image
			try {
				for (int i = 0; i < patchNum; i++) {
					patch = this.patches.get(i);
					ImageScore imscore = new ImageScore();
					imscore.setImageID(value.getImageID());
					imscore.setPositive(value.isPositive());

					double score = 0.0;
					score = patch.score(content);
					// The score is stored in the hog field, which is the field the reducer reads
					// and prints.
					imscore.setHogScore(score);

					// output the hog score

					try {
						// Keying by patch ID groups all images' scores for a patch in one reduce
						// call.
						context.write(new IntWritable(patch.getPatchID()), imscore);
					} catch (InterruptedException e) {
						// The interrupt flag is restored before wrapping, because map declares no
						// checked exceptions.
						Thread.currentThread().interrupt();
						throw new RuntimeException(e);
					}
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

		} else {
			// discard the image
		}
	}

	/**
	 * Writes the whole array to the named file, replacing any earlier contents; an IOException is
	 * printed rather than thrown.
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
	protected void setup(Context context) throws IOException, InterruptedException {
		String patchFile = context.getConfiguration().get("patch.file");
		// read the patch feature

		this.patches = PursuitablePatches.load(context.getConfiguration(), patchFile);
	}
}
