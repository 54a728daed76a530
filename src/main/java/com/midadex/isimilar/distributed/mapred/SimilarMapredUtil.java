/*
 * Carries the settings of a MapReduce indexing job through the Hadoop Configuration under fixed
 * keys, and reads them back on the task side. runIndexTask builds the job. It sets the config root
 * URI and picks an unused temp directory. It wires either the feature or the image mapper over
 * sequence-file inputs and the index reducer writing sequence files. It then records the
 * warehouse, the temp dir and the report flag, and blocks until the job ends. doInit turns the
 * stored root URI into the global configuration and initializes SimilarKeeper.
 */
package com.midadex.isimilar.distributed.mapred;

import com.midadex.isimilar.admin.Configurations;
import com.midadex.isimilar.admin.SimilarKeeper;
import com.midadex.isimilar.feature.FeatureType;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;

public final class SimilarMapredUtil
{
    private static final String INDEX_WAREHOUSE = "isimliar.mapred.index.warehouse";
    private static final String ALGS_PROP = "isimliar.mapred.feature.extractors";
    private static final String TASK_TMP_DIR = "isimliar.mapred.tmpdir";
    private static final String CONF_ROOT_URI = "isimliar.mapred.similar.confroot";
    private static final String AUTO_REPORT = "isimliar.mapred.auto.report";

    public static void addConf(Path confPath, Job job)
    {
        job.getConfiguration().addResource(confPath);
    }

    public static void setTaskWarehouse(String warehouseName, Job job)
    {
        job.getConfiguration().set(INDEX_WAREHOUSE, warehouseName);
    }

    public static String getTaskWarehouse(Configuration conf)
    {
        return conf.get(INDEX_WAREHOUSE);
    }

    public static void setTaskTmpDir(String tmpDir, Job job)
    {
        job.getConfiguration().set(TASK_TMP_DIR, tmpDir);
    }

    public static String getTaskTmpDir(Configuration conf)
    {
        // Falls back to "/iSimilar/tmp" when the key was never set.
        return conf.get(TASK_TMP_DIR, "/iSimilar/tmp");
    }

    public static void setConfUri(URI uri, Job job)
    {
        job.getConfiguration().set(CONF_ROOT_URI, uri.toString());
    }

    public static String getConfUri(Configuration conf)
    {
        return conf.get(CONF_ROOT_URI);
    }

    /**
     * Rejects a null or empty array, so a stored list is never blank. Elements are comma-joined
     * with no spaces, e.g. {A, B} becomes "A,B", which getFeatures splits back apart.
     */
    public static void setTaskFeatures(FeatureType[] featTypes, Job job)
    {
        StringBuilder tmp = new StringBuilder();
        if (featTypes == null || featTypes.length == 0)
            throw new IllegalArgumentException("feature types is null or length is 0");
        tmp.append(featTypes[0].name());
        for (int i = 1; i < featTypes.length; i++)
            tmp.append(',').append(featTypes[i]);
        job.getConfiguration().set(ALGS_PROP, tmp.toString());
    }

    public static FeatureType[] getTaskFeatures(Configuration conf)
    {
        String featStr = conf.get(ALGS_PROP);
        return getFeatures(featStr);
    }

    /**
     * Null or "" yields an empty array rather than null. Each token is trimmed and upper-cased
     * before valueOf, so " a , b" parses as A, B. An unknown name or an empty token (as in "A,,B")
     * makes valueOf throw IllegalArgumentException.
     */
    public static FeatureType[] getFeatures(String featStr)
    {
        if (featStr == null || featStr.equals("")) return new FeatureType[0];
        String[] tmps = featStr.split(",");
        FeatureType[] featureTypes = new FeatureType[tmps.length];
        int i = 0;
        for (String token : tmps)
            featureTypes[i++] = FeatureType.valueOf(token.trim().toUpperCase());
        return featureTypes;
    }

    private static <K extends Comparable<? super K>, V> void initImageMapper(Job job,
            Path[] paths, Class<? extends Mapper<?, ?, K, V>> mapper,
            Class<K> outputKeyClass, Class<V> outputValueClass) throws IOException
    {
        // A null array is rejected here, while an empty array adds no input paths and leaves the
        // job unconfigured for input.
        if (paths == null) throw new NullPointerException("paths should not be null");
        for (Path path : paths)
            FileInputFormat.addInputPath(job, path);
        job.setMapperClass(mapper);
        job.setInputFormatClass(SequenceFileInputFormat.class);
        job.setMapOutputValueClass(outputValueClass);
        job.setMapOutputKeyClass(outputKeyClass);
    }

    private static <K, V> void initImageReducer(Job job,
            Path output,
            Class<? extends Reducer<?, ?, K, V>> reducerClass,
            Class<K> outputKeyClass,
            Class<V> outputValueClass,
            int reduceNum) throws IOException
    {
        // reduceNum sets the number of reduce tasks, and so the number of output part files.
        // runIndexTask passes shardNum here.
        FileOutputFormat.setOutputPath(job, output);
        job.setOutputFormatClass(SequenceFileOutputFormat.class);
        job.setOutputValueClass(outputValueClass);
        job.setOutputKeyClass(outputKeyClass);
        job.setReducerClass(reducerClass);
        job.setNumReduceTasks(reduceNum);
    }

    public static void runIndexTask(
            Configuration taskConf,
            String warehouse,
            Path[] inputs,
            boolean isFeatFile,
            int shardNum) throws IOException, InterruptedException,
            ClassNotFoundException
    {
        Job job = new Job(taskConf);
        job.setJarByClass(BatchIndexer.class);
        FileSystem fs = FileSystem.get(job.getConfiguration());
        // Config
        SimilarMapredUtil.setConfUri(new Path("/iSimilar_v2/conf").makeQualified(fs).toUri(), job);
        System.out.println("Root conf uri: " + getConfUri(job.getConfiguration()));

        // Tmp dir
        Path tmpDir = null;
        // Retries timestamp-named paths until one does not exist. A clash clears once the
        // millisecond clock advances.
        for (;;)
        {
            tmpDir = new Path("/iSimilar_v2/tmp",
                    "IndexTask_" + System.currentTimeMillis());
            if (!fs.exists(tmpDir)) break;
            tmpDir = null;
        }
        // Created before submission because the reducer output directory lives beneath it.
        fs.mkdirs(tmpDir);

        // Inputs
        initImageMapper(job, inputs, isFeatFile ? BatchIndexer.FeatureMapper.class : BatchIndexer.ImageMapper.class,
                IntWritable.class, Text.class);

        // Output
        initImageReducer(job, new Path(tmpDir, "task_out"),
                BatchIndexer.IndexReducer.class, Text.class, Text.class, shardNum);

        // Other properties
        SimilarMapredUtil.setTaskWarehouse(warehouse, job);
        // Tasks read this back with getTaskTmpDir. Without it they would get the "/iSimilar/tmp"
        // default instead of this job's directory.
        SimilarMapredUtil.setTaskTmpDir(tmpDir.toString(), job);
        SimilarMapredUtil.setReportRegularly(job, true);

        job.setJobName("Index task for " + warehouse);
        try
        {
            // The verbose flag prints progress while blocking. A false result becomes an
            // IOException, and the finally block still deletes the temp directory recursively,
            // including task_out, on success, failure or exception.
            if (!job.waitForCompletion(true))
                throw new IOException("Index task failed for " + warehouse);
        }
        finally
        {
            fs.delete(tmpDir, true);
        }
    }

    /**
     * Requires the config root URI set by setConfUri, otherwise it throws. SimilarKeeper is only
     * initialized if not already, so repeated calls in one JVM reuse the first setup.
     */
    static void doInit(Configuration conf) throws IOException
    {
        String confRoot = SimilarMapredUtil.getConfUri(conf);
        if (confRoot == null || confRoot.length() == 0)
            throw new RuntimeException("Config root uri is not set");
        Configurations.setRootUri(confRoot);
        if (!SimilarKeeper.isInited()) SimilarKeeper.init(Configurations.getConfig("isimilar-core.properties"));
    }

    public static void setReportRegularly(Job job, boolean autoReport)
    {
        job.getConfiguration().set(AUTO_REPORT, String.valueOf(autoReport));
    }

    static boolean isReportRegularly(Configuration conf)
    {
        // An unset key reads as false, so only jobs that called setReportRegularly(job, true)
        // report regularly.
        return conf.getBoolean(AUTO_REPORT, false);
    }
}
