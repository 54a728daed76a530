/*
 * Creates a metric space named "SIFT" on local disk from a config file, then fills it with feature
 * points read from a Hadoop sequence file. buildMetricSpace must run first, since it sets the
 * shared space field that loadFromFeatFile adds points to and finally closes. Each sequence-file
 * record holds a feature key and serialized feature bytes. The bytes are decoded into one reused
 * feature object, which a record bridge turns into a point.
 */
package com.midadex.isimilar.runner;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.feature.FeatureKey;
import com.midadex.isimilar.feature.FeatureType;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.feature.bridge.FeatBridge;
import com.midadex.isimilar.feature.bridge.SimpleRecord;
import com.midadex.isimilar.feature.bridge.SimpleRecordBridge;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.LocalFSDirectory;
import com.midadex.isimilar.io.SerializeUtil;
import com.midadex.isimilar.similarity.MetricSpace;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;

public class MetricSpaceBuilder {
	
	public static void main(String[] args) throws Exception
	{
		int tableSize = 10000;
		String path = "/Users/demo/space/";
		
		// When any argument is given, both are read, so the table size must be followed by the
		// space directory path.
		if(args.length > 0)
		{
			tableSize = Integer.parseInt(args[0]);
			path = args[1];
		}
		
		MetricSpaceBuilder builder = new MetricSpaceBuilder();
		// The config name is appended with no separator, so the path must end with one; the config
		// file is expected inside the space directory.
		builder.buildMetricSpace(path + "sift.cfg", path, "/iSimilar/feature/sift/1200000_");
		builder.loadFromFeatFile("/iSimilar/feature/sift/1200000_", tableSize);
	}
	
	/**
	 * Set by buildMetricSpace, then filled and closed by loadFromFeatFile.
	 */
	MetricSpace space = null;
	
	public void buildMetricSpace(String confFile, String DBPath, String dataSrc) throws IOException, SimilarException
	{		
		Config conf = new Config(false);
		try{
			Directory dir = null;

			conf.addConfigFile(new File(confFile));
			dir = LocalFSDirectory.open(new File(DBPath));
			// Creating writes the space into dir; reopening it gives the handle that points are
			// added to.
			MetricSpace.create("SIFT", dir, SimpleRecord.class, conf); 
			space = MetricSpace.open("SIFT", dir, false);

		}catch(IOException e) {e.printStackTrace();}
	}
	
	public void loadFromFeatFile(String path, int count) throws IOException, Exception
	{
		FeatBridge bridge = new SimpleRecordBridge();
		// Create filesystem instance
		Configuration conf = new Configuration();
		conf.set("hadoop.job.ugi", "importer,supergroup");
		conf.set("fs.default.name", "hdfs://hdfs-master.example:54321");
		FileSystem fs = FileSystem.get(conf);
		
		// Read feature data file
		
		SequenceFile.Reader reader = 
			new SequenceFile.Reader(fs, new Path(path), conf);
		FeatureKey key = new FeatureKey();
        BytesWritable data = new BytesWritable();
        ImFeature feat = null;
        
        // Read data iteratively
        int i = 0;
        try {
            // The next record is read before the count is checked, so when count is reached one
            // more record is consumed but not added; a count of zero adds nothing.
            while (reader.next(key, data) && i < count) {
            	// The feature class comes from the first record's type and that instance is
            	// reused, so every record is assumed to hold the same feature type.
            	if(feat == null)
            		feat = (ImFeature) FeatureType.valueOf(key.featType()).getFeatureClass().newInstance();
            	
                // getLength bounds the valid bytes, since the backing array of a BytesWritable can
                // be longer than its content.
                SerializeUtil.readWritableFromByteArray(feat, data.getBytes(), data.getLength());
            	space.addPoint(bridge.toPoint(key.imageId(), feat));
            	i++;
            }
          } finally {
            reader.close();
          }
        
        space.close();
        // Prints how many points were added.
        System.out.println(i);
	}
}
