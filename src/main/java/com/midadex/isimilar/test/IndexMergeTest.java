/*
 * Unzips each plain file in one HDFS task folder into its own local folder, opens each as a
 * Directory, drops two of them and merges the rest into one index under /tmp/out; configuration
 * must load first, because the Hadoop filesystem is built from core-site.xml read through
 * Configurations.
 */
package com.midadex.isimilar.test;

import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.admin.Configurations;
import com.midadex.isimilar.admin.SimilarKeeper;
import com.midadex.isimilar.index.Indexes;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.LocalFSDirectory;
import com.midadex.isimilar.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * 索引合并测试
 * 
 */
public class IndexMergeTest {
	
	public static void main(String[] args) throws IOException, SimilarException {
		Configurations.setRootUri("hdfs://namenode.example:54321/iSimilar_v2/conf");
		if (!SimilarKeeper.isInited()) {
			SimilarKeeper.init(Configurations.getConfig("isimilar-core.properties"));
		}
		Configuration conf = new Configuration();
		conf.addResource(Configurations.openStream("core-site.xml"));
		
		// Resolves the filesystem named in the loaded core-site.xml.
		FileSystem fs = FileSystem.get(conf);
		FileStatus[] files = fs.listStatus(new Path("/iSimilar_v2/tmp/IndexTask_1301379485190"));
		List<Directory> toMergeIndexes = new ArrayList<Directory>();
		File loaclTmpDir = new File("/tmp/tmp_index");
		for (FileStatus file : files) {
			// Subfolders are skipped, and the listing order sets each index's place in the list.
			if (!file.isDir()) {
				System.out.println(file.getPath());
				File targetFolder = new File(loaclTmpDir, file.getPath().getName());
				targetFolder.mkdir();
				FileUtil.unzip(fs.open(file.getPath()), targetFolder);
				toMergeIndexes.add(LocalFSDirectory.open(targetFolder));
			}
		}
		// The second removal sees shifted indices: [a,b,c,d] becomes [b,c,d], then [b,d]; fewer
		// than three entries throws IndexOutOfBoundsException.
		toMergeIndexes.remove(0);
		toMergeIndexes.remove(1);
		
		Indexes.mergeIndex(toMergeIndexes.toArray(new Directory[0]), LocalFSDirectory.open(new File("/tmp/out")));
	}

}
