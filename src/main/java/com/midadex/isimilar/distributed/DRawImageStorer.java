/*
 * Appends raw image bytes to HDFS SequenceFiles keyed by image id. The first storeImage after a
 * flush opens a temporary file named dbName-HEXSTART. Later calls append to it. flush closes that
 * file and renames it into the warehouse directory as HEXSTART_HEXSTOP.image, where HEXSTOP is the
 * last stored id. Ids 26 through 47 therefore end up in "1A_2F.image".
 */
package com.midadex.isimilar.distributed;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.admin.SimilarKeeper;
import com.midadex.isimilar.io.RawImageStorer;
import com.midadex.isimilar.util.ImmutableBytes;
import com.midadex.isimilar.util.NewInstanceException;

import java.io.IOException;
import java.lang.reflect.Field;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;

/**
 * Store images in hdfs using SequenceFile
 * 
 */
class DRawImageStorer implements RawImageStorer {
    /**
     * Initialised at construction, so SimilarKeeper must already be set up before any instance is
     * created.
     */
    private Config conf = SimilarKeeper.getInstance().getConfig();
    private FileSystem fs;
    private Path dbDir;
    private Path currWritePath = null;
    private SequenceFile.Writer bytesWriter = null;

    /**
     * Holds the id most recently passed to storeImage; flush uses it as the stop id in the file
     * name.
     */
    private long currId = 1;
    private String dbName;
    // cache writable for reuse
    private LongWritable keyCache = new LongWritable();
    private BytesWritable valueCache = new BytesWritable();

    /**
     * Create with default conf.
     */
    public DRawImageStorer(String name) throws IOException {
	// Reads the Hadoop resource name from the isimilar.config.file.hadoop property, falling back
	// to core-site.xml.
	Configuration hdfsConf = DistributedStoreFactory.getHadoopConf(conf
		.getProperty("isimilar.config.file.hadoop", "core-site.xml"));
	init(name, hdfsConf);
    }

    public DRawImageStorer(String name, Configuration hdfsConf)
	    throws IOException {
	init(name, hdfsConf);
    }

    private FileSystem getFileSystem(Configuration hdfsConf) {
	FileSystem fs = null;
	try {
	    fs = FileSystem.get(hdfsConf);
	} catch (IOException e) {
	    throw new NewInstanceException("open file system failed", e);
	}
	disableFileSystemAutoClose();
	return fs;
    }

    private void init(String name, Configuration hdfsConf) throws IOException {
	fs = getFileSystem(hdfsConf);
	// Creates the warehouse directory up front so that a later rename in finishCurrFile has a
	// target parent.
	this.dbDir = new Path(DConstants.WAREHOUSE_PATH, name);
	if (!fs.exists(this.dbDir)) {
	    fs.mkdirs(dbDir);
	}
	dbName = name;
    }

    @Override
    public void close() throws IOException {
	// Only closes the writer; the file stays under its temporary name, because renaming happens
	// only in flush.
	closeSeqFileWriter(bytesWriter);
    }

    // removes the FileSystem shutdown hook so it is not closed automatically
    private void disableFileSystemAutoClose() {
	Class<FileSystem> c = FileSystem.class;
	try {
	    // Looks up FileSystem's private static clientFinalizer thread by reflection and
	    // unregisters it as a JVM shutdown hook. Any reflection failure is printed and otherwise
	    // ignored.
	    Field f = c.getDeclaredField("clientFinalizer");
	    if (f != null) {
		f.setAccessible(true);
		Runtime.getRuntime().removeShutdownHook((Thread) f.get(null));
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    // dbName-startId
    private SequenceFile.Writer openSeqFileWriter(long startId)
	    throws IOException {
	String currFileName = Long.toHexString(startId).toUpperCase();
	currWritePath = new Path(DConstants.TMP_PATH, String.format("%s-%s",
		this.dbName, currFileName));
	DistributedStoreFactory.LOG.info("Open new file " + currWritePath);
	return SequenceFile.createWriter(this.fs, this.fs.getConf(),
		currWritePath, LongWritable.class, BytesWritable.class,
		SequenceFile.CompressionType.NONE);
    }

    private void finishCurrFile(
	            SequenceFile.Writer writer, long stopId) throws IOException {
	closeSeqFileWriter(writer);
	String currFileName = currWritePath.getName();
	// startId_stopId.image
	String newFileName = String.format("%s_%s.image", currFileName
		.substring(currFileName.lastIndexOf('-') + 1),
		Long.toHexString(stopId).toUpperCase());
	Path newPath = new Path(this.dbDir, newFileName);
	// A failed rename throws; currWritePath then keeps pointing at the closed temporary file.
	if (!fs.rename(currWritePath, newPath)) {
	    throw new IOException(String.format(
		    "Rename file %s to %s failed", currFileName,
		    newPath.getName()));
	}
	currWritePath = null;

	DistributedStoreFactory.LOG.info("Finish file " + newPath);
    }

    private void closeSeqFileWriter(SequenceFile.Writer writer)
	    throws IOException {
	if (writer != null) {
	    writer.close(); // will close the streams
	}
    }

    @Override
    public void storeImage(long imageId, ImmutableBytes rawBytes)
	    throws IOException {

	if (bytesWriter == null) {
	    bytesWriter = openSeqFileWriter(imageId);
	}
	// The same Writable objects are refilled on every call; append writes their current contents
	// out.
	keyCache.set(imageId);
	valueCache.set(rawBytes.getBytes(), rawBytes.getOffset(),
		rawBytes.getLength());
	bytesWriter.append(keyCache, valueCache);
	currId = imageId;
    }

    @Override
    public void flush() throws IOException {
	flushInternel();
    }

    private void flushInternel() throws IOException {
	if (bytesWriter == null) {
	    return;
	}
	// Clearing bytesWriter makes the next storeImage open a new file whose start is that image's
	// id.
	finishCurrFile(bytesWriter, this.currId);
	bytesWriter = null;
    }

    /**
     * Joins with exactly one '/': "a/" and "/b" give "a/b", "a" and "b" give "a/b", and a single
     * slash on either side is simply concatenated.
     */
    public static String joinPath(String parent, String child) {
	boolean parentEndOfSplit = parent.endsWith("/");
	boolean childStartOfSplit = child.startsWith("/");
	if (childStartOfSplit && parentEndOfSplit) {
	    return parent + child.substring(1);
	} else if (!childStartOfSplit && !parentEndOfSplit) {
	    return String.format("%s/%s", parent, child);
	} else {
	    return parent + child;
	}
    }

}
