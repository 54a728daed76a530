/*
 * Passes feature records through unchanged, but first makes sure SimilarKeeper is initialised with
 * a default Config when the class loads.
 */
package com.midadex.isimilar.distributed.mapred;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.admin.SimilarKeeper;
import com.midadex.isimilar.feature.FeatureKey;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.Reducer;

public class FeatureReducer extends Reducer<FeatureKey, BytesWritable, FeatureKey, BytesWritable>
{

    static
    {
        if (!SimilarKeeper.isInited()) SimilarKeeper.init(new Config(false));
    }
}
