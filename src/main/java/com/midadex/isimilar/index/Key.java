/*
 * Marker for index keys, which serialize through Hadoop's Writable contract.
 */
package com.midadex.isimilar.index;

import org.apache.hadoop.io.Writable;

public interface Key extends Writable{
}
