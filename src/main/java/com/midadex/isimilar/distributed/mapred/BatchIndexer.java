/*
 * Builds image-similarity index shards with MapReduce. Each map task opens an IndexBuilder over
 * its own temporary HDFS shard directory in setup. It indexes either raw image bytes (ImageMapper)
 * or pre-grouped feature records (FeatureMapper) into that builder. In cleanup it closes the
 * builder and emits the shard path keyed by a reducer number. Each IndexReducer merges every map
 * shard routed to it into its own shard, then in cleanup zips it, moves it into the index folder
 * under a generated name, and writes that name with its full path.
 */
package com.midadex.isimilar.distributed.mapred;

import com.midadex.isimilar.Image;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.admin.SimilarKeeper;
import com.midadex.isimilar.feature.FeatureType;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.index.IndexBuilder;
import com.midadex.isimilar.index.UnitIndexer;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.HdfsDirectory;
import com.midadex.isimilar.io.MemoryDataInput;
import com.midadex.isimilar.util.FileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.log4j.Logger;

public class BatchIndexer
{

    public static class ImageMapper extends IndexMapBase<LongWritable, BytesWritable>
    {

        @Override
        protected void map(LongWritable key, BytesWritable value, Context context) throws IOException,
                InterruptedException
        {
            // The backing array of a BytesWritable can be longer than its valid data, so only the
            // first getLength bytes are copied; otherwise padding bytes would reach Image.
            Image image = new Image(Arrays.copyOf(value.getBytes(), value.getLength()));
            // Counted before indexing, so TOTAL_IMAGE includes images that later also count as
            // BAD_IMAGE.
            context.getCounter(ImageStat.TOTAL_IMAGE).increment(1);
            try
            {
                // The input key is used as the image id in the index.
                indexer.index(key.get(), image);
            }
            catch (SimilarException e)
            {
                // A failing image is only counted; the task goes on with the next record.
                context.getCounter(ImageStat.BAD_IMAGE).increment(1);
            }
            // short pause after each image
            Thread.sleep(20);

        }

    }

    public static enum ImageStat
    {
        TOTAL_IMAGE, BAD_IMAGE
    }

    /**
     * FeatureMapper's counters; its TOTAL_IMAGE counts input records, one per image.
     */
    public static enum FeatureStat
    {
        TOTAL_FEATURE, BAD_FEATURE, SKIP_FEATURE, TOTAL_IMAGE
    }

    public static class FeatureMapper extends IndexMapBase<LongWritable, BytesWritable>
    {
        /**
         * One reusable list per feature type that the indexer has a sub-indexer for; its key set
         * decides which types are parsed and which are skipped.
         */
        private Map<FeatureType, List<ImFeature>> objCache = new HashMap<FeatureType, List<ImFeature>>();

        /**
         * Reused for every record, pointed at the bytes of the current value.
         */
        private MemoryDataInput buffer = new MemoryDataInput();

        public FeatureMapper()
        {
        }

        @Override
        protected void setup(org.apache.hadoop.mapreduce.Mapper<LongWritable, BytesWritable, IntWritable, Text>.Context context)
                throws IOException, InterruptedException
        {
            super.setup(context);
            // Must follow super.setup, because the indexer whose sub-indexers are read here is
            // created there.
            for (UnitIndexer unitIndexer : indexer.getSubIndexers())
                objCache.put(unitIndexer.getFeatureType(), new ArrayList<ImFeature>());
        }

        private ImFeature newFeature(FeatureType type)
        {
            try
            {
                // The feature class needs an accessible no-argument constructor; any failure
                // becomes an unchecked exception that fails the task.
                return type.getFeatureClass().newInstance();
            }
            catch (Exception e)
            {
                throw new RuntimeException("cannot create instance for feature " + type.name(), e);
            }
        }

        @Override
        protected void map(LongWritable key, BytesWritable value, Context context) throws IOException,
                InterruptedException
        {
            // 读入ByteWritable格式的value，然后转成相应的ImFeature子类，放入objCache，再由indexer生成索引
            buffer.setBuffer(value.getBytes(), value.getLength());
            context.getCounter(FeatureStat.TOTAL_IMAGE).increment(1);
            // each feature record starts with '*'; stop at the first record that doesn't
            while (buffer.available() > 0 && buffer.readChar() == '*')
            {
                context.getCounter(FeatureStat.TOTAL_FEATURE).increment(1);
                // dataLen covers the 2-byte type plus the payload, as written by
                // FeatureFileConverter; for a 100-byte payload it is 102.
                int dataLen = buffer.readInt();
                FeatureType type = FeatureType.valueOf(buffer.readShort());
                List<ImFeature> feats = objCache.get(type);
                if (feats == null)
                {
                    // The type short has already been read, so dataLen - 2 skips just the payload;
                    // with dataLen 102, 100 bytes are skipped and the next '*' is read.
                    buffer.skip(dataLen - 2);
                    context.getCounter(FeatureStat.SKIP_FEATURE).increment(1);
                    continue;
                }

                ImFeature feat = newFeature(type);
                // The feature reads its own fields; the loop test then expects the buffer to sit
                // on the next record's marker.
                feat.readFields(buffer);
                feats.add(feat);
            }

            try
            {
                // All features of one image go in together under the record key as image id.
                indexer.indexFeats(key.get(), objCache);
            }
            catch (SimilarException e)
            {
                context.getCounter(ImageStat.BAD_IMAGE).increment(1);
            }
            // Runs even after a failed index. Clearing the lists rather than the map keeps the
            // known types, so the next record parses the same ones without carrying over this
            // image's features.
            clearCache();
        }

        private void clearCache()
        {
            for (Map.Entry<FeatureType, List<ImFeature>> entry : objCache.entrySet())
                entry.getValue().clear();
        }

    }

    /**
     * Shared setup and cleanup of both mappers: one IndexBuilder per task attempt, and one output
     * record naming its shard.
     */
    private static abstract class IndexMapBase<KEYIN, VALUEIN> extends SimilarMapper<KEYIN, VALUEIN, IntWritable, Text>
    {
        private static final Logger LOG = Logger.getLogger(IndexMapBase.class);

        protected IndexBuilder indexer;

        protected String warehouse;

        private Path shardDir;

        @Override
        protected void setup(
                Mapper<KEYIN, VALUEIN, IntWritable, Text>.Context context)
                throws IOException, InterruptedException
        {
            super.setup(context);
            warehouse = SimilarMapredUtil.getTaskWarehouse(context.getConfiguration());
            LOG.info("index task fore warehouse " + warehouse);
            // 创建indexer
            Configuration conf = context.getConfiguration();
            // Naming the directory after the task attempt gives retried or parallel attempts of
            // one task separate shards.
            shardDir = new Path(SimilarMapredUtil.getTaskTmpDir(conf), "shard_" + context.getTaskAttemptID());
            Directory dir = new HdfsDirectory(conf, shardDir);
            try
            {
                indexer = IndexBuilder.open(warehouse, dir, true);
            }
            catch (SimilarException e)
            {
                // A builder that cannot be opened fails the task.
                throw new RuntimeException(e);
            }
        }

        @Override
        protected abstract void map(KEYIN key, VALUEIN value, Context context) throws IOException,
                InterruptedException;

        @Override
        protected void cleanup(
                Mapper<KEYIN, VALUEIN, IntWritable, Text>.Context context)
                throws IOException, InterruptedException
        {
            // Closed before the path is emitted, so the shard is finished before a reducer merges
            // it.
            indexer.close();
            // Each map task sends its single shard to reducer (task id mod reduce count); with 3
            // reducers, map task 7 goes to reducer 1.
            int reduce = context.getTaskAttemptID().getTaskID().getId()
                    % context.getNumReduceTasks();
            context.write(new IntWritable(reduce), new Text(shardDir.toString()));
            super.cleanup(context);
        }
    }

    public static class IndexReducer extends SimilarReducer<IntWritable, Text, Text, Text>
    {

        private String warehouse;

        private IndexBuilder indexer;

        private Path shardDir;

        /**
         * Number of map shards merged; stays 0 when this reducer received none, and then nothing
         * is published.
         */
        private int count = 0;

        @Override
        protected void setup(Reducer<IntWritable, Text, Text, Text>.Context context)
                throws IOException, InterruptedException
        {
            super.setup(context);
            Configuration conf = context.getConfiguration();
            warehouse = SimilarMapredUtil.getTaskWarehouse(conf);
            // Same naming scheme as the mappers, under the same temporary directory.
            shardDir = new Path(SimilarMapredUtil.getTaskTmpDir(conf), "shard_" + context.getTaskAttemptID());
            try
            {
                indexer = IndexBuilder.open(warehouse, new HdfsDirectory(conf,
                        shardDir), true);
            }
            catch (SimilarException e)
            {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void reduce(IntWritable key,
                Iterable<Text> values,
                Reducer<IntWritable, Text, Text, Text>.Context context) throws IOException,
                InterruptedException
        {
            for (Text sub : values)
            {
                try
                {
                    // Each value is one map shard directory, emitted by IndexMapBase.cleanup.
                    indexer.addIndex(new HdfsDirectory(context.getConfiguration(), new Path(sub.toString())));
                }
                catch (SimilarException e)
                {
                    // A shard that cannot be merged fails the whole reduce task.
                    throw new RuntimeException(e);
                }
                count++;
            }
        }

        @Override
        protected void cleanup(Reducer<IntWritable, Text, Text, Text>.Context context)
                throws IOException, InterruptedException
        {
            // Closed before zipping, so the archive holds the finished merged index.
            indexer.close();
            Configuration conf = context.getConfiguration();
            if (count != 0)
            {
                // The zip is written under an attempt-named temporary file first and moved to its
                // final name only once complete.
                Path shardTmpFile = new Path(SimilarMapredUtil.getTaskTmpDir(conf),
                        context.getTaskAttemptID().toString() + ".shard");
                FileSystem fs = FileSystem.get(conf);
                FileUtil.zipDirectory(new HdfsDirectory(conf, shardDir), fs.create(shardTmpFile));
                // Gives "shard.<warehouse>.<id>"; warehouse w1 and id 42 give "shard.w1.42", with
                // the id taken from SimilarKeeper's "shard.id" sequence.
                String shardName = String.format("shard%s%s%s%d", '.', warehouse, '.',
                        SimilarKeeper.getInstance().getUniqueID("shard.id"));
                Path shardPath = new Path("/iSimilar_v2/index", shardName);
                fs.mkdirs(shardPath.getParent());
                fs.rename(shardTmpFile, shardPath);
                // Emits the shard name with its fully qualified path.
                context.write(new Text(shardName), new Text(shardPath.makeQualified(fs).toString()));
            }
            super.cleanup(context);
        }
    }

   public static void main(String[] args) throws Exception
    {
        GenericOptionsParser gop = new GenericOptionsParser(args);
        args = gop.getRemainingArgs();
        // args[0] is the warehouse, args[1] comma-separated input paths, args[2] a boolean and
        // args[3] an integer, all handed to runIndexTask.
        String[] pathStrs = args[1].split(",");
        Path[] inputs = new Path[pathStrs.length];
        for (int i = 0; i < pathStrs.length; ++i)
            inputs[i] = new Path(pathStrs[i]);
        Configuration conf = gop.getConfiguration();
        SimilarMapredUtil.runIndexTask(conf, args[0], inputs,
                Boolean.parseBoolean(args[2]), Integer.parseInt(args[3]));
    }

}
