/*
 * Checks the round trip through the sample database. Two drawn figures and two clutter images are
 * uploaded by TrainDBMaintainer, positives first and then negatives. The database is flushed and
 * read back through SequenceFileDB in upload order. The expected ids, labels and bounding-box
 * corners all follow from that order and from the 96x160 image size.
 */
package com.mitabex.cv.LST.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mitabex.cv.TestImages;

public class TrainDBMaintainerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** positives then negatives go into the sample database with running ids and the bounding box, and come back byte for byte */
	@Test
	public void uploadsFoldersAndReadsTheSamplesBack() throws Exception {
		Random r = new Random(1);
		File pos = tmp.newFolder("pos"), neg = tmp.newFolder("neg");
		for (int i = 0; i < 2; i++) {
			TestImages.figure(new File(pos, i + ".jpg"), 96, 160, r);
			TestImages.clutter(new File(neg, i + ".jpg"), 96, 160, r);
		}
		String db = new File(tmp.getRoot(), "sample.db").getPath();
		TrainDBMaintainer maintainer = new TrainDBMaintainer(db);
		maintainer.uploadDir(pos.getPath(), true);
		maintainer.uploadDir(neg.getPath(), false, 0, 5);
		maintainer.flushDB();

		SequenceFileDB reader = new SequenceFileDB(db, false);
		// The expected order is the positive folder before the negative one, and 0.jpg before
		// 1.jpg within each folder, so a sample's id is its index in this array.
		File[] files = { new File(pos, "0.jpg"), new File(pos, "1.jpg"), new File(neg, "0.jpg"), new File(neg, "1.jpg") };
		for (int i = 0; i < files.length; i++) {
			assertTrue(reader.hasNextObject());
			SampleImage sample = reader.getNextObject();
			assertEquals(i, sample.getImageID());
			assertEquals(i < 2, sample.isPositive());
			// 159 and 95 are the last row and column of a 160-tall, 96-wide image, so the box
			// spans the whole picture.
			assertEquals(159, sample.getBottomBBox());
			assertEquals(95, sample.getRightBBox());
			assertArrayEquals(Files.readAllBytes(files[i].toPath()), sample.getFirstImContent());
		}
		// After four samples the reader must be exhausted, so nothing is uploaded twice.
		assertFalse(reader.hasNextObject());
		reader.closeDB();
	}
}
