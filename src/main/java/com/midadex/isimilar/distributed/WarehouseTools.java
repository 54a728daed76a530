/*
 * Compacts a warehouse's small image sequence files in HDFS. runTool parses the command line and
 * calls fixImageFile, which looks up the warehouse descriptor, lists that warehouse's directory
 * and picks plain files no larger than the threshold. Each picked file is read record by record in
 * copyFileToStorer into a DRawImageStorer built for the same directory name. After about 2 GiB of
 * source bytes the storer is flushed and the files copied without error are deleted. The
 * constructor must run first, because it sets the root URI and initialises the SimilarKeeper
 * singleton that the lookup uses.
 */
package com.midadex.isimilar.distributed;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.admin.Configurations;
import com.midadex.isimilar.admin.SimilarKeeper;
import com.midadex.isimilar.admin.WarehouseDescriptor;
import com.midadex.isimilar.io.RawImageStorer;
import com.midadex.isimilar.util.ImmutableBytes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;

public class WarehouseTools {

    private final Config conf;



    /**
     * Initialises global state from conf; fixImageFile later reads it through
     * SimilarKeeper.getInstance().
     */
    public WarehouseTools(Config conf) {
        this.conf = conf;
        Configurations.setRootUri(conf);
        SimilarKeeper.init(conf);
    }

    private void printUsage() {
        System.out.println("Usage: ");
        System.out.println("\t-fixFile <warehouse name> <min file size in MB>");
    }

    public void runTool(String[] args)
    throws Exception 
    {
        if (args.length == 0) {
            printUsage();
            return;
        }

        String cmd = args[0];
        // This matches any command ending in "-fixFile". args[1] and args[2] are read without a
        // length check, so fewer than three arguments throws ArrayIndexOutOfBoundsException.
        if (cmd.endsWith("-fixFile")) {
            // Converts megabytes to bytes, e.g. 64 becomes 67108864.
            fixImageFile(args[1], (long) (1024L * 1024 * Long.parseLong(args[2])));
        } else {
            System.out.println("Bad cmd for Warehouse Tool");
            printUsage();
            return;
        }

    }

    public void fixImageFile(String warehouse, long minFileSize)
    throws IOException
    {
        WarehouseDescriptor descriptor = SimilarKeeper.getInstance().getProfiler().
                warehouseDescriptor(warehouse);
        if (descriptor == null) {
            System.out.println("warehouse is not exist");
            return;
        }
        // The name is the warehouse name plus its id in lowercase hex, e.g. "photos" with id 255
        // gives "photos_ff".
        String dirName = String.format("%s_%x", warehouse, descriptor.id());
        Configuration configuration = DistributedStoreFactory.getHadoopConf(conf.getProperty("isimilar.config.file.hadoop",
                "core-site.xml"));
        FileSystem fs = FileSystem.get(configuration);
        Path rootPath = new Path("/iSimilar_v2/warehouse", dirName);
        if (!fs.exists(rootPath)) {
            System.out.println("No file needs to fix");
            return;
        }
        FileStatus[] files = fs.listStatus(rootPath);
        // Keyed by file name in listing order, so files are merged in the order listStatus
        // returned them.
        LinkedHashMap<String, Long> filesToMerge = new LinkedHashMap<>();
        for (FileStatus file : files) {
            if (!file.isDir() &&
                file.getLen() <= minFileSize) {
                filesToMerge.put(file.getPath().getName(), file.getLen());
            }
        }
        // With zero or one small file there is nothing to merge.
        if (filesToMerge.size() <= 1) {
            System.out.println("No file needs to fix");
            return;
        } else {
            System.out.println(filesToMerge.size() + " files to fix");
        }
        RawImageStorer rawImageStorer = new DRawImageStorer(dirName, configuration);
        long count = 0L;
        // 2^31 bytes; the limit is measured on source file lengths, not on bytes written.
        long maxSize = 2147483648L;
        ArrayList<Path> fileToDelete = new ArrayList<>();
        for (Map.Entry<String, Long> entry : filesToMerge.entrySet()) {
            Path imageFile = new Path(rootPath, entry.getKey());
            SequenceFile.Reader reader = new SequenceFile.Reader(fs, imageFile, configuration);
            long fileSize = entry.getValue();
            if (copyFileToStorer(entry.getKey(), reader, rawImageStorer)) {
                System.out.println("Fixed file " + entry.getKey() +
                        ", size is " + 
                        (float) (fileSize / 1024L / 1024.0) + "M");
                fileToDelete.add(imageFile);
            } else {
                System.out.println("Bad file " + imageFile);
            }
            // Bad files also count toward the flush threshold.
            count += fileSize;
            if (count > maxSize) {
                System.out.println("Do flush.....");
                rawImageStorer.flush();
                // Sources are deleted only after a flush, so their records are flushed before the
                // files are removed.
                deleteFiles(fileToDelete, fs);
                count = 0L;
                fileToDelete.clear();
            }
        }
        // Flushes and deletes whatever is left since the last threshold flush.
        if (count > 0L) {
            rawImageStorer.flush();
            deleteFiles(fileToDelete, fs);
        }
        rawImageStorer.close();
        System.out.println("done");
    }

    private void deleteFiles(List<Path> fileToDelete, FileSystem fs) {
        for (Path path : fileToDelete) {
            try {
                // Deletes recursively; the boolean result is ignored and exceptions are only
                // logged.
                fs.delete(path, true);
            } catch (IOException e) {
                System.out.println("delete file failed: " + path);
            }
        }
    }


    /**
     * Returns false if any IOException occurs while reading or storing, and the reader is always
     * closed. Records stored before a failure stay in the storer.
     */
    private boolean copyFileToStorer(String fileName, SequenceFile.Reader reader,
    RawImageStorer rawImageStorer) {
        boolean success = true;
        LongWritable id = new LongWritable();
        BytesWritable bytes = new BytesWritable();
        ImmutableBytes imageBytes = new ImmutableBytes();
        try {
            while (reader.next(id, bytes)) {
                // getBytes returns the backing buffer, which can be longer than the record, so
                // only getLength bytes are used.
                imageBytes.set(bytes.getBytes(), bytes.getLength());
                rawImageStorer.storeImage(id.get(), imageBytes);
            }
        } catch (IOException e) {
            success = false;
        } finally {
            IOUtils.closeQuietly(reader);
        }
        return success;
    }


}
