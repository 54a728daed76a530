/*
 * Emits one text line per visual word ID: the ID, then a label and count for every image that
 * reported on that word, ordered by ImageScore's own comparison. The null key means the line alone
 * forms each output record.
 */
package com.mitabex.cv.scorer.bow;

import com.mitabex.cv.LST.scorer.ImageScore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class GeneralBoWReducer extends Reducer<IntWritable, ImageScore, NullWritable, Text> {

    @Override
    public void reduce(IntWritable key, Iterable<ImageScore> values, Context context) {
        
        ArrayList<ImageScore> imScores = new ArrayList<ImageScore>();

        for (ImageScore result : values) {
            // Copies each value because Hadoop reuses the instance during iteration; keeping
            // result itself would fill the list with references to one object.
            ImageScore imScore = new ImageScore();
            imScore.setImageID(result.getImageID());
            imScore.setPositive(result.isPositive());
            imScore.setCellHogScore(result.getCellHogScore());
            imScore.setGaborScore(result.getGaborScore());
            imScore.setHogScore(result.getHogScore());
            imScores.add(imScore);
        }
        
        Collections.sort(imScores);

        String line = new String();
        
        // no stats here, only keep the data.
        line = new StringBuilder(line).append(String.format("%d", key.get())).toString();
        
        for(int i = 0 ; i < imScores.size() ; i++) {
            if(imScores.get(i).getHogScore() != 0) {
            	System.out.println("correct!");
            }
            
        	// Positive scores become label 1 and others -1, with four decimals and a dot separator
        	// under Locale.ROOT; for example, key 3 with one positive image scoring 1.5 gives
        	// "3,1,1.5000".
        	line = new StringBuilder(line).append(String.format(Locale.ROOT, ",%d,%.4f", (imScores.get(i).isPositive())?1:-1, imScores.get(i).getHogScore())).toString();
        }
        
        try {
            context.write(NullWritable.get(), new Text(line));
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }
}
