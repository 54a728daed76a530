/*
 * Deletes HDFS directories and HBase tables that belong to no known warehouse. Each warehouse is
 * keyed as its name plus "_" plus its descriptor id in hex; for example, "photos" with id 255
 * gives "photos_ff". The code first collects these keys for every warehouse the profiler lists. It
 * then removes each entry under the warehouse path, and each HBase table, whose name is not in
 * that set. The keeper must be initialised first, as main does before it calls doClearup.
 */
package com.midadex.isimilar.distributed;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.admin.Configurations;
import com.midadex.isimilar.admin.SimilarKeeper;
import com.midadex.isimilar.admin.WarehouseDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.log4j.Logger;

/**
 * Clean up useless data from hdfs and hbase
 * 
 */
public class Cleaner {
    private static final Logger LOG = Logger.getLogger(Cleaner.class);

    public static void doClearup() throws SimilarException, IOException {
	SimilarKeeper keeper = SimilarKeeper.getInstance();
	List<String> warehouseNames = keeper.getProfiler().listWarehouses();
	// With no warehouses the key set would be empty, so every directory and table would be
	// deleted; returning here prevents that.
	if (warehouseNames.size() == 0) {
	    LOG.info("No warehouse exists, exit...");
	    return;
	}
	System.out.println(warehouseNames);
	LOG.info(warehouseNames.size() + " warehouses");
	ArrayList<WarehouseDescriptor> warehouses = new ArrayList<WarehouseDescriptor>();
	HashSet<String> dbNames = new HashSet<String>();

	for (String name : warehouseNames) {
	    WarehouseDescriptor descriptor = keeper.getProfiler()
		    .warehouseDescriptor(name);
	    if (descriptor != null) {
		warehouses.add(descriptor);
		dbNames.add(String.format("%s_%x", name, descriptor.id()));
	    } else {
		LOG.warn("No descriptor for warehouse " + name + ", exit...");
		return;
	    }
	}
	Configuration conf = new Configuration(false);
	conf.addResource(Configurations.openStream("core-site.xml")); // Need
								      // core-site.xml
								      // for HDFS
								      // resources

	FileSystem fs = FileSystem.get(conf);
	FileStatus[] files;
	// Each entry is matched by its last path component only, and is deleted recursively.
	files = fs.listStatus(new Path(DConstants.WAREHOUSE_PATH));
	for (FileStatus file : files) {
	    String tmp = file.getPath().getName();
	    if (!dbNames.contains(tmp)) {
		fs.delete(file.getPath(), true);
		LOG.info("delete dir " + file.getPath());
	    }
	}

	Configuration hbaseConf = HBaseConfiguration.create();
	hbaseConf.addResource(Configurations.openStream("hbase-site.xml"));
	HBaseAdmin admin = new HBaseAdmin(hbaseConf);
	HTableDescriptor[] tables = admin.listTables();
	for (HTableDescriptor d : tables) {
	    String tableName = d.getNameAsString();
	    if (!dbNames.contains(tableName)) {
		// HBase requires a table to be disabled before it can be deleted.
		admin.disableTable(tableName);
		admin.deleteTable(tableName);
		LOG.info("delete HTable " + tableName);
	    }
	}
	LOG.info("Done");
    }

    public static void main(String[] args) throws Exception {
	// Initiates the SimilarKeeper
	Config conf = new Config();
	// Config the config directory for system
	Configurations.setRootUri(new File("../conf").getAbsoluteFile().toURI()
		.toString());
	LOG.info("Config root uri "
		+ Configurations.getFileUrl("hbase-site.xml"));
	conf.addConfigFile(new File("../conf/isimilar-core.properties"));
	// SimilarKeeper.getInstance inside doClearup depends on this initialisation having happened.
	if (!SimilarKeeper.isInited()) {
	    SimilarKeeper.init(conf);
	}

	LOG.info("Begin to clean...");
	doClearup();

    }
}
