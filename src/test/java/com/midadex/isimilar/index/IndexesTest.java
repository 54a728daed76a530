package com.midadex.isimilar.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.Image;
import com.midadex.isimilar.admin.Configurations;
import com.midadex.isimilar.admin.SimilarKeeper;
import com.midadex.isimilar.admin.WarehouseConfig;
import com.midadex.isimilar.feature.FeatureType;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.feature.ImSiftFeature;
import com.midadex.isimilar.io.LocalFSDirectory;
import com.midadex.isimilar.search.ImSimilarityEnum;
import com.midadex.isimilar.search.ImageQuery;
import com.midadex.isimilar.search.ImageSearcher;
import com.midadex.isimilar.search.TopSimilars;
import com.midadex.isimilar.similarity.MetricSpace;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Index building, merging and search: the warehouse books as conf/books configures it (fields sift.lsh and
 * gist.simple), the warehouse words with the visual-word field sift.vw of a configuration root written here.
 * The images are drawn here.
 */
public class IndexesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** books of the default index features (sift, gist); words of the feature sift alone */
	@BeforeClass
	public static void createWarehouses() {
		// The keeper is set up once per JVM and reused if another test class already did it.
		if (!SimilarKeeper.isInited())
			SimilarKeeper.init(new Config(false));
		// With a null configuration, books takes the default index features; words is given the
		// feature sift only.
		SimilarKeeper.getInstance().createWarehouse("books", null);
		WarehouseConfig sift = new WarehouseConfig();
		sift.setProperty(WarehouseConfig.WarehouseProp.INDEX_FEATS, "sift");
		SimilarKeeper.getInstance().createWarehouse("words", sift);
	}

	/** a dozen rectangles and ellipses of the seed's colours and places, 400x300 JPEG */
	public static Image draw(int seed) throws IOException {
		// The same seed draws the same shapes, so a query can redraw an indexed image from its id.
		Random random = new Random(seed);
		BufferedImage im = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 400, 300);
		for (int k = 0; k < 12; k++) {
			g.setColor(new Color(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
			// x + w can reach 359 + 99 = 458, past the 400 width, so shapes may be clipped at the
			// edges.
			int x = random.nextInt(360), y = random.nextInt(260), w = 20 + random.nextInt(80), h = 20 + random.nextInt(80);
			if (random.nextBoolean())
				g.fillOval(x, y, w, h);
			else
				g.fillRect(x, y, w, h);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "jpg", out);
		return new Image(out.toByteArray());
	}

	/** indexes image i (drawn with seed i) under the id i */
	public static void index(String warehouse, File dir, int... ids) throws Exception {
		IndexBuilder builder = Indexes.openIndexer(warehouse, LocalFSDirectory.open(dir), true);
		for (int id : ids)
			builder.index(id, draw(id));
		builder.close();
	}

	public static void assertFoundFirst(String warehouse, int id, File dir) throws Exception {
		ImageSearcher searcher = Indexes.openSearcher(warehouse, LocalFSDirectory.open(dir));
		TopSimilars top;
		try {
			// Only the top 3 are asked for; the searcher is closed even if the search throws.
			top = searcher.findSimilars(new ImageQuery(draw(id)), 3);
		} finally {
			searcher.close();
		}
		ImSimilarityEnum first = top.iterator();
		first.next();
		// On failure the message shows the whole ranking.
		assertEquals(top.toString(), id, first.id());
	}

	/** the image of the highest id, the last in each inverted list, is found and first */
	@Test
	public void theIndexedImageIsFoundFirst() throws Exception {
		File dir = tmp.newFolder();
		index("books", dir, 1, 2, 3, 4);
		assertFoundFirst("books", 4, dir);
	}

	/** books weighs its fields 50 and 50: an image both fields find scores half the similarity of each */
	@Test
	public void eachFieldsSimilarityIsWeighted() throws Exception {
		File dir = tmp.newFolder();
		index("books", dir, 1);
		float half = 0;
		for (String field : new String[] { "sift.lsh", "gist.simple" }) {
			Config conf = Indexes.getFieldConfig("books", field);
			// Each field is searched alone with its own configuration bound to books. Their
			// similarities, weighted 0.5 each, must sum to the combined search's similarity within
			// 1e-4.
			Indexes.setIndexWarehouse("books", conf);
			half += 0.5f * first(Indexes.openSearcher(field, LocalFSDirectory.open(dir), conf)).similarity();
		}
		assertEquals(half, first(Indexes.openSearcher("books", LocalFSDirectory.open(dir))).similarity(), 1e-4);
	}

	private static ImSimilarityEnum first(ImageSearcher searcher) throws Exception {
		try {
			ImSimilarityEnum first = searcher.findSimilars(new ImageQuery(draw(1)), 3).iterator();
			assertTrue(first.next());
			return first;
		} finally {
			searcher.close();
		}
	}

	/** a kNN query of count k in the gist.simple field's metric space gives k points, however many lie as close */
	@Test
	public void aKnnQueryGivesAtMostItsCount() throws Exception {
		File dir = tmp.newFolder();
		IndexBuilder builder = Indexes.openIndexer("books", LocalFSDirectory.open(dir), true);
		// All three ids hold the same image, so the three points lie at distance zero from one
		// another. Asking for 2 must still give exactly 2, and Double.MAX_VALUE sets no distance
		// bound.
		for (int id = 1; id <= 3; id++)
			builder.index(id, draw(1));
		builder.close();
		MetricSpace space = MetricSpace.open("gist.simple", LocalFSDirectory.open(dir), true);
		try {
			assertEquals(2, space.getKnn(space.getPoint(1L), 2, Double.MAX_VALUE).length);
		} finally {
			space.close();
		}
	}

	/** a space stopped after its meta file was written back, before its backup was deleted, opens from the meta file */
	@Test
	public void aSpaceWithBothMetaFilesOpens() throws Exception {
		File dir = tmp.newFolder();
		index("books", dir, 1);
		// Copying the meta file to meta_bak leaves both files present, as a stop between writing
		// the meta file and deleting its backup would; the space must still open with its one
		// point.
		Files.copy(new File(dir, "gist.simple.meta").toPath(), new File(dir, "gist.simple.meta_bak").toPath());
		MetricSpace space = MetricSpace.open("gist.simple", LocalFSDirectory.open(dir), true);
		try {
			assertEquals(1, space.count());
		} finally {
			space.close();
		}
	}

	/** Indexes' main merges the index directories of a folder; the images of both are found */
	@Test
	public void mainMergesTheShardsOfAFolder() throws Exception {
		File shards = tmp.newFolder();
		index("books", new File(shards, "shard_1"), 1, 2);
		index("books", new File(shards, "shard_2"), 3, 4);
		File merged = tmp.newFolder();
		// The arguments are the configuration root URI, the folder of index directories and the
		// output folder.
		Indexes.main(new String[] { new File("conf").toURI().toString(), shards.getPath(), merged.getPath() });
		// Image 1 comes only from shard_1 and image 3 only from shard_2, so both shards must reach
		// the merged index.
		assertFoundFirst("books", 1, merged);
		assertFoundFirst("books", 3, merged);
	}

	/** VWBasedIndexer and VWBasedSearcher over a dictionary whose words are the SIFT descriptors of the images */
	@Test
	public void theVisualWordFieldFindsTheImageFirst() throws Exception {
		File words = tmp.newFolder("conf", "words");
		// Sets the feature sift to the algorithm vw and gives the one field sift.vw the weight 1,
		// in the form the file uses.
		write(new File(words, "index.properties"), "isimilar.index.feat.sift.alg=vw\nisimilar.index.field.weight=sift.vw-1\n");
		write(new File(words, "index-sift.vw.properties"), "isimilar.index.indexer.class=" + VWBasedIndexer.class.getName()
				+ "\nisimilar.index.searcher.class=com.midadex.isimilar.search.VWBasedSearcher"
				+ "\nisimilar.index.dict.file.name=words/sift.dict\n");
		// The header line is kept as written. Every SIFT descriptor of images 1 to 3 becomes one
		// word: its 128 values, each followed by a comma, then a 1.
		StringBuilder centers = new StringBuilder("$$$$,128\n");
		for (int id = 1; id <= 3; id++) {
			for (ImFeature feat : FeatureType.SIFT.newExtractor(new Config(false)).extract(draw(id))) {
				for (double v : ((ImSiftFeature) feat).getFeaDesc())
					centers.append(v).append(',');
				centers.append("1\n");
			}
		}
		ByteArrayOutputStream dict = new ByteArrayOutputStream();
		SimpDict.text2Dict(new ByteArrayInputStream(centers.toString().getBytes()), dict);
		// The text dictionary is turned into SimpDict form, then gets the head "simple" and is
		// written to words/sift.dict, the path the field configuration names under the root.
		VWDict.addDictHead("simple", new ByteArrayInputStream(dict.toByteArray()), new FileOutputStream(new File(words, "sift.dict")));

		// The root is the folder holding words/, so words/index.properties and words/sift.dict
		// resolve against it. The finally block resets the root so later tests do not see this
		// one.
		Configurations.setRootUri(words.getParentFile().toURI().toString());
		try {
			File dir = tmp.newFolder();
			index("words", dir, 1, 2, 3);
			assertFoundFirst("words", 3, dir);
		} finally {
			Configurations.setRootUri("");
		}
	}

	private static void write(File file, String text) throws IOException {
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}
}
