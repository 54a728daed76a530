/*
 * One contract combining the administrative operations with the internal profiling queries.
 */
package com.midadex.isimilar.admin;

public interface KeeperSpi extends SimilarAdmin, InternalProfiler {
}
