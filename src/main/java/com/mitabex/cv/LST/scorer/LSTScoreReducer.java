/*
 * Turns all image scores for one template ID into a single CSV text line. That line holds the
 * template ID, followed by a label of 1 or -1, a Gabor score and a HoG score for each image, in
 * ImageScore's sort order.
 */
package com.mitabex.cv.LST.scorer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class LSTScoreReducer extends
		Reducer<IntWritable, ImageScore, NullWritable, Text> {
	@Override
	public void reduce(IntWritable key, Iterable<ImageScore> values,
			Context context) {

		ArrayList<ImageScore> imScores = new ArrayList<ImageScore>();
		for (ImageScore result : values) {
			// Hadoop reuses the value object while iterating, so each score is copied field by
			// field; adding result itself would fill the list with one repeated object.
			ImageScore imScore = new ImageScore();
			imScore.setImageID(result.getImageID());
			imScore.setPositive(result.isPositive());
			imScore.setCellHogScore(result.getCellHogScore());
			imScore.setGaborScore(result.getGaborScore());
			imScore.setHogScore(result.getHogScore());
			imScores.add(imScore);
		}
		// The order comes from ImageScore's compareTo.
		Collections.sort(imScores);
		String line = new String();
		line += String.format("%d", key.get());
		for (int i = 0; i < imScores.size(); i++)
			line += String.format(Locale.ROOT, ",%d,%.4f,%.4f", imScores.get(i).isPositive() ? 1
					: -1, imScores.get(i).getGaborScore(), imScores.get(i).getHogScore());
		
		try {
			context.write(NullWritable.get(), new Text(line));
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
	}
}
