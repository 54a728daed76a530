/*
 * Loads HBase and HDFS Hadoop configurations during init, from files named by two Config
 * properties. It then passes them to the storage objects it opens: image storers get the HDFS
 * configuration and tagged image databases the HBase one. The open methods use whatever resources
 * init has added.
 */
package com.midadex.isimilar.distributed;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.admin.Configurations;
import com.midadex.isimilar.admin.WarehouseConfig;
import com.midadex.isimilar.io.RawImageStorer;
import com.midadex.isimilar.io.StoreFactory;
import com.midadex.isimilar.io.TaggedImageDatabase;
import com.midadex.isimilar.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.log4j.Logger;

public class DistributedStoreFactory extends StoreFactory{
    
    /**
     * HBaseConfiguration.create() starts from HBase's default resources, while the HDFS
     * configuration passes false and skips Hadoop defaults, so only explicitly added files apply.
     */
    private Configuration hbaseConf=HBaseConfiguration.create();
    private Configuration hdfsConf=new Configuration(false);
    final static Logger LOG=Logger.getLogger(DistributedStoreFactory.class);
    
    public RawImageStorer openImageStorer(String name) throws IOException,SimilarException{
        return new DRawImageStorer(name,hdfsConf);
    }
    /**
     * Nothing is held that needs releasing, so closing does nothing.
     */
    @Override
    public void close() throws SimilarException {
    }
    
    @Override
    protected void init(Config conf)throws SimilarException{
        
        // Both configurations go through loadHadoopConf, so either property may use the '!' prefix
        // for a classpath resource.
        final String hbaseConfFile=conf.getProperty("isimilar.config.file.hbase", "hbase-site.xml");
        try {
            loadHadoopConf(hbaseConfFile, hbaseConf);
        } catch (IOException e) {
            throw new SimilarException.ConfigException("Load conf for hbase failed",e);
        }
        
        final String hdfsConfName=conf.getProperty("isimilar.config.file.hadoop", "core-site.xml");
        try {
            loadHadoopConf(hdfsConfName,hdfsConf);
        } catch (IOException e) {
            throw new SimilarException.ConfigException("Load conf for hdfs failed",e);
        }
        
        LOG.info("Init DistributedStoreFactory OK");
    }
    static private void loadHadoopConf(String fileName,Configuration conf)throws IOException{
        // A leading '!' selects a classpath resource, so "!conf/hbase-site.xml" reads resource
        // "conf/hbase-site.xml". An empty name makes charAt throw StringIndexOutOfBoundsException.
        if(fileName.charAt(0)=='!'){//inner jar resource
            final String resourcePath=fileName.substring(1);
            InputStream in=Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath);
            if(in==null){
                throw new IOException(String.format("Find hdfs config resource [%s] in jar failed", resourcePath));
            }
            
            // The resource is copied to a randomly named XML file in the system temp directory,
            // which is deleted at JVM exit. It is added as a local file path.
            File tmp=new File(FileUtil.getSystemTmpDir(),(int)(Math.random()*Integer.MAX_VALUE)+".xml");
            tmp.deleteOnExit();
            FileUtil.inputStreamToFile(in, tmp);
            conf.addResource(new Path("file:///",tmp.getAbsolutePath()));
        }else{
            conf.addResource(Configurations.openStream(fileName));
        }
    }
    
    /**
     * Gives a fresh configuration without Hadoop defaults, loaded the same way init loads its two.
     */
    static Configuration getHadoopConf(String fileName)throws IOException{
        Configuration configuration=new Configuration(false);
        loadHadoopConf(fileName, configuration);
        return configuration;
    }
    @Override
    public TaggedImageDatabase openTaggedImageDatabase(String dbName,WarehouseConfig conf)
            throws SimilarException,IOException {
        return new HBaseImpl(hbaseConf, dbName,conf);
    }
}
