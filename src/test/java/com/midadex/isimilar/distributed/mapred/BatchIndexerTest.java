package com.midadex.isimilar.distributed.mapred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.admin.Configurations;
import com.midadex.isimilar.admin.SimilarKeeper;
import com.midadex.isimilar.distributed.TestHosts;
import com.midadex.isimilar.index.Indexes;
import com.midadex.isimilar.io.LocalFSDirectory;
import com.midadex.isimilar.search.ImSimilarityEnum;
import com.midadex.isimilar.search.ImageQuery;
import com.midadex.isimilar.search.ImageSearcher;
import com.midadex.isimilar.search.TopSimilars;
import com.midadex.isimilar.Image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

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
 * put at /iSimilar_v2/conf as its tasks read it, a warehouse image file of images drawn here.
 */
public class BatchIndexerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TestHosts hosts = new TestHosts();

	@After
	public void stopHosts() {
		Configurations.setRootUri("");
		hosts.stop();
	}

	/** a dozen rectangles and ellipses of the seed's colours and places, 400x300 JPEG */
	private static byte[] draw(int seed) throws IOException {
		Random random = new Random(seed);
		BufferedImage im = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 400, 300);
		for (int k = 0; k < 12; k++) {
			g.setColor(new Color(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
			int x = random.nextInt(360), y = random.nextInt(260), w = 20 + random.nextInt(80), h = 20 + random.nextInt(80);
			if (random.nextBoolean())
				g.fillOval(x, y, w, h);
			else
				g.fillRect(x, y, w, h);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "jpg", out);
		return out.toByteArray();
	}

	/** I10: the images of a warehouse file indexed into one shard zip in /iSimilar_v2/index; the shard finds them */
	@Test
	public void indexesAWarehouseFileIntoAShardZip() throws Exception {
		Configuration conf = hosts.startHdfs(tmp.newFolder("dfs"));
		if (!SimilarKeeper.isInited())
			SimilarKeeper.init(new Config(false));
		SimilarKeeper.getInstance().createWarehouse("books", null);
		FileSystem fs = FileSystem.get(conf);
		fs.copyFromLocalFile(new Path("conf"), new Path("/iSimilar_v2/conf"));
		Path images = new Path("/iSimilar_v2/warehouse/books_1/101_104.image");
		SequenceFile.Writer writer = SequenceFile.createWriter(fs, conf, images, LongWritable.class, BytesWritable.class);
		for (int id = 1; id <= 4; id++)
			writer.append(new LongWritable(id), new BytesWritable(draw(id)));
		writer.close();

		BatchIndexer.main(new String[] { "-fs", conf.get("fs.default.name"), "books", images.toString(), "false", "1" });

		FileStatus[] shards = fs.listStatus(new Path("/iSimilar_v2/index"));
		assertEquals(1, shards.length);
		assertTrue(shards[0].getPath().getName().startsWith("shard.books."));
		assertEquals(0, fs.listStatus(new Path("/iSimilar_v2/tmp")).length);
		File dir = tmp.newFolder("shard");
		ZipInputStream zip = new ZipInputStream(fs.open(shards[0].getPath()));
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
			FileOutputStream out = new FileOutputStream(new File(dir, new File(entry.getName()).getName()));
			IOUtils.copy(zip, out);
			out.close();
		}
		zip.close();
		ImageSearcher searcher = Indexes.openSearcher("books", LocalFSDirectory.open(dir));
		TopSimilars top = searcher.findSimilars(new ImageQuery(new Image(draw(4))), 3);
		searcher.close();
		ImSimilarityEnum first = top.iterator();
		first.next();
		assertEquals(top.toString(), 4, first.id());
	}
}
