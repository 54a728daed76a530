/*
 * Regroups sequence files of single feature records, keyed by feature type and image id, into one
 * record per image id that holds all of that image's features. This is the layout
 * BatchIndexer.FeatureMapper parses. The mapper puts the feature type before each payload and
 * rekeys the record by image id. The reducer then joins each image's values as a '*' marker, an
 * int length and the bytes.
 */
package com.midadex.isimilar.distributed.mapred;

import com.midadex.isimilar.feature.FeatureKey;
import com.midadex.isimilar.io.MemoryDataOutput;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;

public class FeatureFileConverter
{

    public static class ConvertMapper extends Mapper<FeatureKey, BytesWritable, LongWritable, BytesWritable>
    {
        /**
         * Output buffers are reused across map calls rather than allocated per record.
         */
        private MemoryDataOutput out = new MemoryDataOutput();

        private BytesWritable dataBuffer = new BytesWritable();

        private LongWritable idBuffer = new LongWritable();

        @Override
        protected void map(FeatureKey key, BytesWritable value, Context context) throws IOException,
                InterruptedException
        {
            out.reset();
            out.writeShort(key.featType());
            out.write(value.getBytes(), 0, value.getLength());
            // Only the first getLength bytes of out are valid data.
            dataBuffer.set(out.getData(), 0, out.getLength());
            idBuffer.set(key.imageId());
            context.write(idBuffer, dataBuffer);
        }

    }

    public static class ConvertReducer extends Reducer<LongWritable, BytesWritable, LongWritable, BytesWritable>
    {

        private MemoryDataOutput out = new MemoryDataOutput();

        private BytesWritable dataBuffer = new BytesWritable();

        @Override
        protected void reduce(LongWritable key, Iterable<BytesWritable> value, Context context)
                throws IOException, InterruptedException
        {
            out.reset();
            for (BytesWritable bytes : value)
            {
                out.writeChar('*');
                // This length includes the 2-byte type written by ConvertMapper; a 100-byte
                // payload gives a length of 102.
                out.writeInt(bytes.getLength());
                out.write(bytes.getBytes(), 0, bytes.getLength());
            }
            dataBuffer.set(out.getData(), 0, out.getLength());
            context.write(key, dataBuffer);
        }

    }

    /**
     * The input files must be sequence files of FeatureKey to BytesWritable, matching
     * ConvertMapper's input types.
     */
    public static void setTaskConf(Job job, String[] featFileNames, String outDir) throws IOException
    {
        job.setMapperClass(ConvertMapper.class);
        job.setMapOutputKeyClass(LongWritable.class);
        job.setMapOutputValueClass(BytesWritable.class);
        job.setReducerClass(ConvertReducer.class);
        job.setInputFormatClass(SequenceFileInputFormat.class);
        job.setOutputFormatClass(SequenceFileOutputFormat.class);
        job.setOutputKeyClass(LongWritable.class);
        job.setOutputValueClass(BytesWritable.class);
        for (String file : featFileNames)
            FileInputFormat.addInputPath(job, new Path(file));
        FileOutputFormat.setOutputPath(job, new Path(outDir));
    }

    public static void main(String[] args) throws Exception
    {
        // args[0] holds comma-separated feature files, args[1] the output directory and args[2]
        // the reducer count.
        Job job = new Job();
        job.setJarByClass(FeatureFileConverter.class);
        setTaskConf(job, args[0].split(","), args[1]);
        job.setNumReduceTasks(Integer.parseInt(args[2]));
        job.waitForCompletion(true);
    }
}
