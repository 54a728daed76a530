/*
 * Exercises the image folder tools on generated images. ImageFormater cuts patches and resizes a
 * folder in place. CUHKDBTool pairs photos and sketches of one subject under shared lower-case
 * names. DBTool copies the images of one class under numbered names. Outputs are checked by sorted
 * file names, copied bytes and image size.
 */
package com.mitabex.cv.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mitabex.cv.TestImages;
import com.mitabex.cv.utility.MyImage;

public class ImageFolderToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * File.list gives no fixed order, so names are sorted before comparing arrays.
	 */
	static String[] names(File dir) {
		String[] names = dir.list();
		Arrays.sort(names);
		return names;
	}

	/** a 40 x 50 image cut into 20 x 20 patches every 10 pixels: 4 rows of 3 */
	@Test
	public void rasterCropCutsEveryPatchThatFits() throws Exception {
		File from = tmp.newFolder("from"), to = tmp.newFolder("to");
		TestImages.clutter(new File(from, "a.jpg"), 40, 50, new Random(5));
		// 20-pixel patches every 10 pixels fit at 0, 10, 20 across 40 and at 0, 10, 20, 30 across
		// 50, so 3 x 4 = 12 files.
		new ImageFormater().rasterCrop(from.getPath(), to.getPath(), 20, 20, 10, 10);
		assertEquals(12, to.list().length);
	}

	/** photos and sketches of a subject are paired by name; a class's images are copied under numbered names; a folder is resized in place */
	@Test
	public void renamesPairsAndResizesTheImagesOfAFolder() throws Exception {
		Random r = new Random(4);
		File photos = tmp.newFolder("photos"), sketches = tmp.newFolder("sketches"), person = tmp.newFolder("person");
		for (String name : new String[] { "f-005-01.jpg", "M-012-01.jpg" })
			TestImages.clutter(new File(photos, name), 40, 50, r);
		for (String name : new String[] { "F2-005-01-sz1.jpg", "m2-012-01-sz1.jpg" })
			TestImages.clutter(new File(sketches, name), 40, 50, r);
		// "f-005-01.jpg" becomes "f_005_0.jpg" and its sketch "F2-005-01-sz1.jpg" becomes
		// "f_005_1.jpg"; case is lowered, photos end in 0 and sketches in 1.
		CUHKDBTool.convertPhotoDir(photos.getPath(), person.getPath());
		CUHKDBTool.convertSketchDir(sketches.getPath(), person.getPath());
		assertArrayEquals(new String[] { "f_005_0.jpg", "f_005_1.jpg", "m_012_0.jpg", "m_012_1.jpg" }, names(person));
		// The sketch is copied byte for byte, not decoded and re-encoded.
		assertArrayEquals(Files.readAllBytes(new File(sketches, "F2-005-01-sz1.jpg").toPath()),
				Files.readAllBytes(new File(person, "f_005_1.jpg").toPath()));

		File pattern = tmp.newFolder("pattern"), part = tmp.newFolder("patternPart");
		for (String name : new String[] { "skirt_b.jpg", "coat_a.jpg", "skirt_a.png" })
			TestImages.clutter(new File(pattern, name), 40, 50, r);
		// Only names that start with "skirt" are taken, so coat_a.jpg is skipped.
		DBTool.rename(pattern.getPath(), part.getPath(), "skirt");
		assertArrayEquals(new String[] { "skirt_0.jpg", "skirt_1.jpg" }, names(part));
		// Here skirt_a.png becomes skirt_0.jpg with its PNG bytes unchanged, though the extension
		// changes.
		assertArrayEquals(Files.readAllBytes(new File(pattern, "skirt_a.png").toPath()),
				Files.readAllBytes(new File(part, "skirt_0.jpg").toPath()));

		// The resize overwrites the files in part; every one must then be 30 rows by 20 columns.
		new ImageFormater().resize(part.getPath(), 30, 20);
		for (String name : names(part)) {
			MyImage image = new MyImage();
			image.loadFromFile(new File(part, name));
			assertEquals(30, image.getRows());
			assertEquals(20, image.getCols());
		}
	}
}
