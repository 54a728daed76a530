/*
 * Writes every line received for a feature ID unchanged under a null key, so the output is the
 * mapper's lines ordered by feature ID, duplicates included.
 */
package com.mitabex.cv.scorer.bow;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class DataPrepareReducer extends Reducer<LongWritable, Text, NullWritable, Text> {

    @Override
    public void reduce(LongWritable key, Iterable<Text> values, Context context) {

        for (Text result : values) {
            try {
                // The null key leaves only the text line in the output.
                context.write(NullWritable.get(), result);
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
}
