/*
 * Builds an image index for one feature type in a local directory. Images can come from a
 * directory tree of image files or from a Hadoop sequence file of id/image-bytes pairs. Both paths
 * pass each image to the ImageIndexer opened in the constructor, and close must be called to
 * finish the index. main indexes one sequence file with the GIST feature.
 */
package com.midadex.isimilar.test;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.Image;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.feature.FeatureType;
import com.midadex.isimilar.index.ImageIndexer;
import com.midadex.isimilar.index.Indexes;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.LocalFSDirectory;
import com.midadex.isimilar.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;

public class SimpleIndexTester {
	private ImageIndexer builder;
	/**
	 * Ids handed out by indexDir start at 1; indexSeqFile takes its ids from the file and never
	 * touches this counter.
	 */
	private AtomicLong id = new AtomicLong(1);

	public SimpleIndexTester(FeatureType feat, File loaclRootDir, Config conf) throws SimilarException, IOException {
		Directory dir = LocalFSDirectory.open(loaclRootDir);
		builder = Indexes.openIndexer(feat.name(), dir, conf);
	}

	/**
	 * Walks the tree depth-first and treats every non-directory file as an image, so ids follow
	 * the order in which listFiles returns entries.
	 */
	public void indexDir(File dir) throws IOException, SimilarException {
		if (dir.isDirectory()) {
			for (File file : dir.listFiles()) {
				indexDir(file);
			}
		} else {
			long imageId = id.getAndIncrement();
			System.out.println(dir.getName() + " --- " + imageId);
			builder.index(imageId, new Image(FileUtil.fileToBytes(dir)));
		}
	}

	public void indexSeqFile(Path path) throws IOException, SimilarException {
		Configuration conf = new Configuration();
		conf.set("hadoop.job.ugi", "hdfsuser,supergroup");
		conf.set("fs.default.name", "hdfs://namenode.example:54321");
		FileSystem fs = FileSystem.get(conf);

		SequenceFile.Reader reader = new SequenceFile.Reader(fs, path, conf);
		// This local id shadows the field, and the sequence-file keys are used as image ids
		// directly.
		LongWritable id = new LongWritable();
		BytesWritable bytes = new BytesWritable();

		while (reader.next(id, bytes)) {
			// copyOf trims to getLength, because the backing array can be longer than the record,
			// and gives Image its own array, because bytes is refilled on the next read.
			builder.index(id.get(), new Image(Arrays.copyOf(bytes.getBytes(), bytes.getLength())));
		}
	}

	public void close() throws SimilarException, IOException {
		builder.close();
	}

	public static void main(String[] args) throws SimilarException, IOException {
		Config conf = new Config(false);
		conf.addConfigFile(new File("/projects/iSimilar/conf/gist.cfg"));
		SimpleIndexTester tester = new SimpleIndexTester(FeatureType.GIST, new File("/projects/iSimilar/data/shard_1"), conf);
		tester.indexSeqFile(new Path("/iSimilar/warehouse/training/2C00000_2C0006D.image"));
		tester.close();
	}
}
