/*
 * Copies every point from each metric space stored in the subdirectories of one local directory
 * into a single target space. The alias is registered before any space is opened. Each source's
 * accessor and space are closed before the next source is opened, and the target is closed only
 * after all sources are copied.
 */
package com.midadex.isimilar.test;

import com.midadex.isimilar.index.SimpleIndexer;
import com.midadex.isimilar.io.ClassHelper;
import com.midadex.isimilar.io.LocalFSDirectory;
import com.midadex.isimilar.similarity.MetricSpace;
import com.midadex.isimilar.similarity.PointAccesser;

import java.io.File;

public class MetricSpaceMerger {


	public static void main(String[] args) throws Exception {
		
		ClassHelper.setAlias(SimpleIndexer.VectorRecord.class, "com.midadex.isimilar.index.DistEquipedTable$VectorRecord");
		MetricSpace space = MetricSpace.open("gist", LocalFSDirectory.open(new File("/home/someuser/shard")), false);
		
		File dir = new File("/home/someuser/1303109817093");
		
		// listFiles returns null when the directory is missing, which makes this loop throw, and
		// every entry is opened as a space, plain files included.
		for(File subDir : dir.listFiles()){
			System.out.println(subDir.getAbsolutePath());
			MetricSpace tmp = MetricSpace.open("gist", LocalFSDirectory.open(subDir),true);
			PointAccesser accesser = tmp.getAccesser();
			while(accesser.next()){
				space.addPoint(accesser.currPoint());
			}
			accesser.close();
			tmp.close();
		}
		
		space.close();
		System.out.println("finished");		
	}
}
