/*
 * Indexes a warehouse's stored files by listing its root directory, sorting the files oldest first
 * and cutting the list into size-bounded batches. Each batch is submitted as its own index job
 * through SimilarMapredUtil.runIndexTask, one job after another. The configuration root and keeper
 * must be set up before the warehouse descriptor is looked up, because the descriptor's id forms
 * part of the directory name.
 */
package com.midadex.isimilar.runner;

import com.midadex.isimilar.admin.Configurations;
import com.midadex.isimilar.admin.SimilarKeeper;
import com.midadex.isimilar.admin.WarehouseDescriptor;
import com.midadex.isimilar.distributed.mapred.SimilarMapredUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class WarehouseIndexer {
  /**
   * A batch closes on the first file that pushes its running total past this 38 GiB, so one batch
   * can exceed it by up to one file's length.
   */
  private static final long ONCE_TASK_SIZE = 38L * 1024 * 1024 * 1024;
  /**
   * Shard count per job is floor(batchSize / 48 GiB) + 1, so 40 GiB gives 1 shard and 100 GiB
   * gives 3.
   */
  private static final long IMAGE_DATA_SIZE_PER_SHARD = 48L * 1024 * 1024 * 1024;
  
  /**
   * Orders by modification time; if the modification time is same, compare another one.
   */
  private static class FileComparator implements Comparator<FileStatus> {
    @Override
    public int compare(FileStatus o1, FileStatus o2) {
      long t1 = o1.getModificationTime();
      long t2 = o2.getModificationTime();

      if(t1 > t2) return 1;
      else if(t1 < t2) return -1;
      // Equal times fall back to FileStatus.compareTo, which compares paths, so the sort order is
      // fully determined.
      return o1.compareTo(o2);
    }
  }

  public static void main(String[] args) throws IOException,
      InterruptedException, ClassNotFoundException {
    if(args.length == 0) {
      System.out.println("Usage:");
      System.out.println("  args[0]: warehouse name.");
      System.out.println("  args[1]: root uri(optional), use loacl directory \"../conf\" as default.");
      return;
    }
    
    // Without args[1], the default is the "../conf" directory relative to the working directory,
    // as a file URI.
    String rootUri = args.length > 1 ? args[1] : new File("../conf").getAbsoluteFile().toURI().toString();
    
    Configurations.setRootUri(rootUri);
    
    if(!SimilarKeeper.isInited()) {
      SimilarKeeper.init(Configurations
          .getConfig("isimilar-core.properties"));
    }

    WarehouseDescriptor descriptor = SimilarKeeper.getInstance().getProfiler().warehouseDescriptor(args[0]);
    if(descriptor == null) {
      throw new RuntimeException("warehouse is not exist: " + args[0]);
    }
    
    // The directory name is the warehouse name, an underscore and the descriptor id in lowercase
    // hex, so id 255 gives "name_ff".
    Path warehouseRootPath = new Path("/iSimilar_v2/warehouse", 
        String.format("%s_%x", args[0], descriptor.id()));

    System.out.println("Warehouse root path:" + warehouseRootPath.toString());
    
    Configuration taskConf = new Configuration();

    FileSystem fs = FileSystem.get(taskConf);
    FileStatus[] files = fs.listStatus(warehouseRootPath);
    System.out.println(files.length + " files to process");
    
    // Sorting oldest first makes each batch hold files in modification order.
    Arrays.sort(files, 0, files.length, new FileComparator());
    {
      long taskSize = 0;
      ArrayList<Path> toProcess = new ArrayList<Path>();
      for(FileStatus file : files) {
        taskSize += file.getLen();
        toProcess.add(file.getPath());
        {
          Date modificationTime = new Date();
          modificationTime.setTime(file.getModificationTime());
          System.out.printf("add path %s  %s\n", file.getPath().toString(), modificationTime);
        }
        // With files of 20, 15 and 10 GiB, the total reaches 45 GiB on the third file, so those
        // three form one job with 1 shard.
        if(taskSize > ONCE_TASK_SIZE) {
          // Each job gets a fresh copy of taskConf, so settings one job writes do not carry into
          // the next.
          runTask(new Configuration(taskConf), args[0], toProcess.toArray(new Path[toProcess.size()]),
              (int) (taskSize / IMAGE_DATA_SIZE_PER_SHARD) + 1);
          toProcess.clear();
          taskSize = 0;
        }
      }
      
      // Submits the leftover files that never crossed the threshold; an empty directory submits
      // nothing.
      if(taskSize > 0) {
        runTask(new Configuration(taskConf), args[0], toProcess.toArray(new Path[toProcess.size()]),
            (int) (taskSize / IMAGE_DATA_SIZE_PER_SHARD) + 1);
      }
    }
  }
  
  private static void runTask(Configuration taskConf, String warehouse, Path[] inputs,
      int shardCount) throws IOException, InterruptedException, ClassNotFoundException {
    System.out.println("Begin index task...");
    SimilarMapredUtil.runIndexTask(taskConf, warehouse, inputs, false, shardCount);
    System.out.println("Index task finished");
  }
}
