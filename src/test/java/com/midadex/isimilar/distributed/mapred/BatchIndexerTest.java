package com.midadex.isimilar.distributed.mapred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.admin.Configurations;
import com.midadex.isimilar.admin.SimilarKeeper;
import com.midadex.isimilar.distributed.TestHosts;
import com.midadex.isimilar.index.IndexesTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * BatchIndexer in the local job runner on HDFS (a NameNode and a DataNode in this JVM): the configuration root conf/
 * put at /iSimilar_v2/conf as its tasks read it, a warehouse image file of the images IndexesTest draws.
 */
public class BatchIndexerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TestHosts hosts = new TestHosts();

	@After
	public void stopHosts() {
		// Puts the configuration root back after every test, as IndexesTest does after setting its
		// own, so a root set in one test does not carry into the next.
		Configurations.setRootUri("");
		hosts.stop();
	}

	/** the images of a warehouse file indexed into one shard zip in /iSimilar_v2/index; the shard finds them */
	@Test
	public void indexesAWarehouseFileIntoAShardZip() throws Exception {
		Configuration conf = hosts.startHdfs(tmp.newFolder("dfs"));
		// The keeper is set up once per JVM; another test class in the same run may already have
		// done it, and then it is reused.
		if (!SimilarKeeper.isInited())
			SimilarKeeper.init(new Config(false));
		SimilarKeeper.getInstance().createWarehouse("books", null);
		FileSystem fs = FileSystem.get(conf);
		// The job's tasks read the configuration from /iSimilar_v2/conf on HDFS, so the local
		// conf/ has to be there before the job starts.
		fs.copyFromLocalFile(new Path("conf"), new Path("/iSimilar_v2/conf"));
		Path images = new Path("/iSimilar_v2/warehouse/books_1/101_104.image");
		SequenceFile.Writer writer = SequenceFile.createWriter(fs, conf, images, LongWritable.class, BytesWritable.class);
		// Image k is keyed k and drawn with seed k, so assertFoundFirst can redraw image 4 and
		// expect id 4 first.
		for (int id = 1; id <= 4; id++)
			writer.append(new LongWritable(id), new BytesWritable(IndexesTest.draw(id).imageBytes()));
		writer.close();

		BatchIndexer.main(new String[] { "-fs", conf.get("fs.default.name"), "books", images.toString(), "false", "1" });

		FileStatus[] shards = fs.listStatus(new Path("/iSimilar_v2/index"));
		assertEquals(1, shards.length);
		assertTrue(shards[0].getPath().getName().startsWith("shard.books."));
		// A job that succeeds leaves nothing behind in /iSimilar_v2/tmp.
		assertEquals(0, fs.listStatus(new Path("/iSimilar_v2/tmp")).length);
		File dir = tmp.newFolder("shard");
		ZipInputStream zip = new ZipInputStream(fs.open(shards[0].getPath()));
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
			// Only the last name of each entry is kept, so any folders in the entry names are
			// dropped and the shard files lie directly in dir, where the searcher opens them.
			FileOutputStream out = new FileOutputStream(new File(dir, new File(entry.getName()).getName()));
			IOUtils.copy(zip, out);
			out.close();
		}
		zip.close();
		IndexesTest.assertFoundFirst("books", 4, dir);
	}

	/** an index job that fails (no warehouse of the name) fails BatchIndexer instead of returning as done */
	@Test(expected = IOException.class)
	public void failsWhenTheIndexJobFails() throws Exception {
		Configuration conf = hosts.startHdfs(tmp.newFolder("dfs"));
		if (!SimilarKeeper.isInited())
			SimilarKeeper.init(new Config(false));
		FileSystem fs = FileSystem.get(conf);
		fs.copyFromLocalFile(new Path("conf"), new Path("/iSimilar_v2/conf"));
		// No warehouse "gone" is created in this test, so the index job fails and main has to
		// throw IOException.
		Path images = new Path("/iSimilar_v2/warehouse/gone_1/1_1.image");
		SequenceFile.Writer writer = SequenceFile.createWriter(fs, conf, images, LongWritable.class, BytesWritable.class);
		writer.append(new LongWritable(1), new BytesWritable(IndexesTest.draw(1).imageBytes()));
		writer.close();

		BatchIndexer.main(new String[] { "-fs", conf.get("fs.default.name"), "gone", images.toString(), "false", "1" });
	}
}
