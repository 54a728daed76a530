/*
 * Base of every image feature, serializable through Hadoop's Writable contract.
 */
package com.midadex.isimilar.feature;

import org.apache.hadoop.io.Writable;

public abstract class ImFeature implements Writable {

    public abstract FeatureType featType();

}
