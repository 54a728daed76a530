/*
 * Writes three numbered tag files and three matching clutter images, loads the tag files, and
 * collects the images tagged sky into an empty folder. It expects im0 and im2 to be copied byte
 * for byte as 0.jpg and 1.jpg, and three distinct tags in total.
 */
package com.mitabex.cv.db.mir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mitabex.cv.TestImages;

public class ImageCollectorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** tagsN.txt names the tags of imN.jpeg: the images of sky are copied out under numbered names */
	@Test
	public void collectsTheImagesOfATag() throws Exception {
		File tags = tmp.newFolder("alltags"), ims = tmp.newFolder("allims"), selected = tmp.newFolder("selected");
		// Image 0 is tagged sky and sea, image 1 grass, and image 2 sky. So sky matches images 0
		// and 2, and the distinct tags sky, sea and grass make three.
		String[][] tagLists = { { "sky", "sea" }, { "grass" }, { "sky" } };
		Random r = new Random(2);
		for (int i = 0; i < tagLists.length; i++) {
			Files.write(new File(tags, "tags" + i + ".txt").toPath(), Arrays.asList(tagLists[i]));
			TestImages.clutter(new File(ims, "im" + i + ".jpeg"), 30, 20, r);
		}
		ImageCollector collector = new ImageCollector();
		collector.tagsPath = tags.getPath();
		collector.imsPath = ims.getPath();
		Configuration conf = new Configuration();
		collector.loadTabDB(conf, tags.getPath());
		collector.collectIms("sky", conf, selected.getPath());

		String[] names = selected.list();
		// File.list gives no fixed order, so the names are sorted before the comparison.
		Arrays.sort(names);
		assertArrayEquals(new String[] { "0.jpg", "1.jpg" }, names);
		// Copies are numbered in order of their source index, and the bytes are unchanged even
		// though .jpeg becomes .jpg.
		assertArrayEquals(Files.readAllBytes(new File(ims, "im0.jpeg").toPath()), Files.readAllBytes(new File(selected, "0.jpg").toPath()));
		assertArrayEquals(Files.readAllBytes(new File(ims, "im2.jpeg").toPath()), Files.readAllBytes(new File(selected, "1.jpg").toPath()));
		assertEquals(3, collector.getAllTags().size());
	}
}
