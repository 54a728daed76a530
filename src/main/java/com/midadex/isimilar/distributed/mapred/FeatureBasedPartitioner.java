/*
 * Sends each feature record to a reduce partition chosen only by its feature type, using a fixed
 * table read from the job configuration. All records of one type therefore reach the same reducer.
 */
package com.midadex.isimilar.distributed.mapred;

import com.midadex.isimilar.feature.FeatureKey;
import com.midadex.isimilar.feature.FeatureType;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Partitioner;

public class FeatureBasedPartitioner extends Partitioner<FeatureKey, Object> implements
        Configurable
{
    public static final String FEAT_PART_KEY = "isimilar.mapred.feature.part";

    private Map<Short, Integer> partMap = new HashMap<Short, Integer>();

    private Configuration conf = null;

    @Override
    public int getPartition(FeatureKey key, Object value, int numPartitions)
    {
        // numPartitions is not consulted. A type missing from the table gives null, and unboxing
        // it throws NullPointerException.
        return partMap.get(key.featType());
    }

    @Override
    public Configuration getConf()
    {
        return conf;
    }

    @Override
    public void setConf(Configuration conf)
    {
        this.conf = conf;
        // The value is a comma list of NAME-n entries, where NAME is a FeatureType constant; an
        // entry mapping a type to 2 stores that type's short id with partition 2.
        String tmp = conf.get(FEAT_PART_KEY);
        for (String entry : tmp.split(","))
        {
            String[] array = entry.split("-");
            partMap.put(FeatureType.valueOf(array[0]).id(),
                    Integer.parseInt(array[1]));
        }
    }

}
