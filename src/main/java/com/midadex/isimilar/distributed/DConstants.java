/*
 * Shared constants for the distributed version: HDFS directories under one root, ZooKeeper znode
 * paths under a separate root, default ports for the daemon, master and shard servers, the default
 * shard handler count and a shard name separator.
 */
package com.midadex.isimilar.distributed;

/**
 * Some constants of the distributed version
 * 
 */
public final class DConstants {
    // HDFS file stores dir.
    public static final String ROOT_PATH = "/iSimilar_v2";
    /**
     * Built by concatenation, so changing ROOT_PATH moves every HDFS directory with it.
     */
    public static final String TMP_PATH = ROOT_PATH + "/tmp";
    public static final String WAREHOUSE_PATH = ROOT_PATH + "/warehouse";
    public static final String INDEX_PATH = ROOT_PATH + "/index";
    public static final String CONF_PATH = ROOT_PATH + "/conf";

    // zNodes path
    private static final String ZNODE_SIMILAR_ROOT = "/isimilar_v2";
    /**
     * Every znode path is derived from ZNODE_SIMILAR_ROOT, so they all move together.
     */
    public static final String ZNODE_WAREHOUSE = ZNODE_SIMILAR_ROOT
	    + "/warehouse";
    public static final String ZNODE_DISABLED_WAREHOUSE = ZNODE_SIMILAR_ROOT
	    + "/warehouse_disable";
    public static final String ZNODE_TAG = ZNODE_SIMILAR_ROOT + "/tags";
    public static final String ZNODE_UID = ZNODE_SIMILAR_ROOT + "/uid";
    public static final String ZNODE_INDEX_SHARD = ZNODE_SIMILAR_ROOT
	    + "/shards";
    public static final String ZNODE_SERVERS = ZNODE_SIMILAR_ROOT
	    + "/servers";
    public static final String ZNODE_MASTER = ZNODE_SIMILAR_ROOT + "/master";

    // default server port
    public static final int DAEMON_SERVER_PORT = 49862;
    public static final int MASTER_PORT = 49865;
    public static final int SHARD_SERVER_PORT = 49867;

    /**
     * Evaluated once at class initialization and equals the processor count of the JVM's host.
     */
    public static final int DEFAULT_SHARD_HANDLER_NUM = Runtime.getRuntime()
	    .availableProcessors();

    public static final char SHARD_NAME_SEPARATOR = '.';

}
