package com.midadex.isimilar.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.Tag;
import com.midadex.isimilar.TagGroup;
import com.midadex.isimilar.TaggedImage;
import com.midadex.isimilar.admin.SimilarKeeper;
import com.midadex.isimilar.admin.WarehouseConfig;
import com.midadex.isimilar.admin.WarehouseDescriptor;
import com.midadex.isimilar.runner.LocalImageImporter;
import com.midadex.isimilar.runner.SimilarRunner;
import com.midadex.isimilar.runner.WarehouseCounter;
import com.ice.tar.TarEntry;
import com.ice.tar.TarOutputStream;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The warehouse store over HBase and HDFS (DistributedStoreFactory): ZooKeeper, HDFS and HBase's master and region
 * server run in this JVM; the importer and the counter start in their own, as their user starts them, on the
 * configuration root written here. The images are drawn here.
 */
public class DistributedStoreTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static TestHosts hosts = new TestHosts();
	private static Configuration hdfs, hbase;
	private static File root;
	private static WarehouseDescriptor photos;

	/** the hosts; the tag group Web (MIME, URL) and the warehouse photos of it, as the admin console makes them */
	@BeforeClass
	public static void startHosts() throws Exception {
		int zookeeperPort = hosts.startZooKeeper(tmp.newFolder("zk"));
		hdfs = hosts.startHdfs(tmp.newFolder("dfs"));
		hbase = hosts.startHBase(tmp.newFolder("hbase"), zookeeperPort);

		root = tmp.newFolder("conf");
		// The importer and counter read this file through -Disimilar.conf; isimilar.config.root
		// sends them to the HBase and HDFS files beside it.
		write(new File(root, "isimilar-core.properties"), "isimilar.admin.runmodel=distributed\nisimilar.zk.quorum=localhost:"
				+ zookeeperPort + "\nisimilar.io.factory.impl=" + DistributedStoreFactory.class.getName()
				+ "\nisimilar.config.root=" + root.toURI() + "\n");
		write(new File(root, "hbase-site.xml"), "<configuration>" + property("hbase.zookeeper.quorum", "localhost")
				+ property("hbase.zookeeper.property.clientPort", "" + zookeeperPort) + "</configuration>");
		write(new File(root, "core-site.xml"), "<configuration>" + property("fs.default.name", hdfs.get("fs.default.name"))
				+ property("fs.hdfs.impl", "org.apache.hadoop.hdfs.DistributedFileSystem") + "</configuration>");

		Config conf = new Config(false);
		conf.setProperty("isimilar.zk.quorum", "localhost:" + zookeeperPort);
		DistributedKeeper keeper = new DistributedKeeper(conf);
		keeper.addTagGroup("Web", new TagGroup.Descriptor("tester", 1L, "web"));
		// the TagGroup of the name, from this JVM's keeper
		if (!SimilarKeeper.isInited())
			SimilarKeeper.init(new Config(false));
		SimilarKeeper keeperOfJvm = SimilarKeeper.getInstance();
		keeperOfJvm.addTagGroup("Web", "web");
		// Each tag goes both to ZooKeeper and to this JVM's keeper, so both know the group.
		for (String tag : new String[] { "MIME", "URL" }) {
			keeper.addTag(tag, TagGroup.get("Web"));
			keeperOfJvm.addTag(tag, TagGroup.get("Web"));
		}
		WarehouseConfig web = new WarehouseConfig();
		web.setProperty(WarehouseConfig.WarehouseProp.TAG_GROUPS, "Web");
		// The constructor can't be called from this package, so reflection opens it.
		Constructor<WarehouseDescriptor> descriptor = WarehouseDescriptor.class.getDeclaredConstructor(String.class,
				WarehouseConfig.class);
		descriptor.setAccessible(true);
		photos = descriptor.newInstance("tester", web);
		keeper.createWarehouse("photos", photos);
	}

	@AfterClass
	public static void stopHosts() {
		hosts.stop();
	}

	private static String property(String name, String value) {
		return "<property><name>" + name + "</name><value>" + value + "</value></property>";
	}

	private static void write(File file, String text) throws IOException {
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	private static void draw(File file, int seed) throws IOException {
		BufferedImage im = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		// Colour parts must lie in 0 to 255: seed 5 gives 200 and 50, and from seed 7 red passes
		// 255, which Color refuses.
		g.setColor(new Color(seed * 40, 90, 200 - seed * 30));
		g.fillRect(0, 0, 160, 120);
		g.setColor(Color.WHITE);
		// The oval moves with the seed, so each image differs from the others.
		g.fillOval(20 + seed * 15, 30, 50, 40);
		g.dispose();
		ImageIO.write(im, "jpg", file);
	}

	/**
	 * runs the main in its own JVM from the folder run beside the configuration root, isimilar-core.properties its
	 * -Disimilar.conf; its output
	 */
	private static String start(Class<?> main, String... args) throws Exception {
		File dir = new File(root.getParentFile(), "run");
		dir.mkdirs();
		File out = new File(dir, main.getSimpleName() + ".txt");
		// Five fixed words (java, -D, -cp, class path, main class) come before the arguments.
		String[] command = new String[5 + args.length];
		command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		command[1] = "-Disimilar.conf=" + new File(root, "isimilar-core.properties");
		command[2] = "-cp";
		command[3] = System.getProperty("java.class.path");
		command[4] = main.getName();
		System.arraycopy(args, 0, command, 5, args.length);
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		// The child must exit with 0, or the test fails before its output is read.
		assertEquals(0, process.waitFor());
		return new String(Files.readAllBytes(out.toPath()), "UTF-8");
	}

	/** the records of an image file */
	private static int records(FileSystem fs, Path file) throws IOException {
		SequenceFile.Reader reader = new SequenceFile.Reader(fs, file, hdfs);
		int records = 0;
		// Each record is an image id and its bytes; only the count is kept.
		while (reader.next(new LongWritable(), new BytesWritable()))
			records++;
		reader.close();
		return records;
	}

	/**
	 * LocalImageImporter -list of a folder (a sub-folder in it, a text file it leaves) and a .tar.gz; each image
	 * a row of HBase and a record of the warehouse's image file on HDFS; WarehouseCounter counts the rows. A second
	 * import writes a second file, which `SimilarRunner wt -fixFile` merges with the first; run again, it leaves the
	 * one file as it is
	 */
	@Test
	public void importsFolderAndArchiveThenCounts() throws Exception {
		File folder = tmp.newFolder("images");
		new File(folder, "more").mkdir();
		draw(new File(folder, "a.jpg"), 1);
		draw(new File(folder, "more/b.jpg"), 2);
		write(new File(folder, "notes.txt"), "not an image");
		File archive = new File(tmp.getRoot(), "pics.tar.gz");
		TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(new FileOutputStream(archive)));
		for (int i = 3; i < 6; i++) {
			File image = new File(tmp.getRoot(), i + ".jpg");
			draw(image, i);
			TarEntry entry = new TarEntry(image);
			entry.setName("pics/" + i + ".jpg");
			tar.putNextEntry(entry);
			FileInputStream in = new FileInputStream(image);
			IOUtils.copy(in, tar);
			in.close();
			tar.closeEntry();
		}
		tar.close();
		File list = new File(tmp.getRoot(), "list.txt");
		// "d:" names a folder, "f:" an archive; the blank line between them must be skipped.
		write(list, "d:" + folder + "\n\nf:" + archive + "\n");

		// 5 pictures: a.jpg, more/b.jpg and the three in the archive; notes.txt is not counted.
		assertTrue(start(LocalImageImporter.class, "-w", "photos", "-list", list.getPath()).contains(
				"done, 5 pictures in total"));
		assertTrue(start(WarehouseCounter.class, "photos", root.toURI().toString()).contains("Total count = 5"));

		FileSystem fs = FileSystem.get(hdfs);
		// The folder name is the warehouse name and its id in hex.
		Path dir = new Path(DConstants.WAREHOUSE_PATH, "photos_" + Integer.toHexString(photos.id()));
		FileStatus[] files = fs.listStatus(dir);
		assertEquals(1, files.length);
		assertEquals(5, records(fs, files[0].getPath()));

		// The same list imported again adds a second file of 5 records.
		start(LocalImageImporter.class, "-w", "photos", "-list", list.getPath());
		assertEquals(2, fs.listStatus(dir).length);
		assertTrue(start(SimilarRunner.class, "wt", "-fixFile", "photos", "1").contains("2 files to fix"));
		files = fs.listStatus(dir);
		assertEquals(1, files.length);
		// 5 + 5 records from the two imports, now in one file.
		assertEquals(10, records(fs, files[0].getPath()));
		assertTrue(start(SimilarRunner.class, "wt", "-fixFile", "photos", "1").contains("No file needs to fix"));
		FileStatus[] after = fs.listStatus(dir);
		assertEquals(1, after.length);
		// Same path and length: a fix with nothing to merge leaves the file as it was.
		assertEquals(files[0].getPath(), after[0].getPath());
		assertEquals(files[0].getLen(), after[0].getLen());
	}

	/** a warehouse given a tag group after its table was made: the table, enabled, gets the group's family */
	@Test
	public void addsTheFamilyOfANewTagGroupToTheTable() throws Exception {
		// The table is made first without the Web group, so the second open must add the family.
		new HBaseImpl(hbase, "grown", new WarehouseConfig()).close();
		WarehouseConfig web = new WarehouseConfig();
		web.setProperty(WarehouseConfig.WarehouseProp.TAG_GROUPS, "Web");
		HBaseImpl db = new HBaseImpl(hbase, "grown", web);
		Tag url = Tag.parse("Web:URL");
		db.putTaggedImage(7, new TaggedImage(new byte[] { 1, 2 }, Collections.singletonMap(url, "a.jpg")));
		assertEquals("a.jpg", db.getTag(7, url));
		db.close();
	}
}
