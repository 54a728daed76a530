/*
 * Trains a global HoG SVM on synthetic figures and clutter, writes a one-template LST file and
 * builds a sample database. ParallelDetector and PHardSampleSelector then run as Hadoop jobs, and
 * their part-r-00000 outputs are read back. The jobs find the model and the template through conf
 * keys, and their input and output paths through static Configurations fields, so all of these are
 * set before each run. Two smaller tests check how an image is padded and that the HoG feature
 * depends on where the window sits.
 */
package com.mitabex.cv.LST.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mitabex.cv.TestImages;
import com.mitabex.cv.LST.Configurations;
import com.mitabex.cv.LST.LSTemplate;
import com.mitabex.cv.LST.MaxPooledImages;
import com.mitabex.cv.LST.io.SampleDBs;
import com.mitabex.cv.LST.io.SequenceFileDB;
import com.mitabex.cv.hog.svm.GlobalHoGSVMTrainer;

public class ParallelDetectorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** the hybrid detector over the sample database: counts per label, and the one sample it gets wrong selected as hard */
	@Test
	public void countsDetectionsPerLabelAndSelectsTheMisclassifiedSample() throws Exception {
		Random r = new Random(8);
		File train = tmp.newFolder("train"), pos = new File(train, "pos"), neg = new File(train, "neg");
		for (int i = 0; i < 6; i++) {
			TestImages.figure(new File(pos, i + ".jpg"), 96, 160, r);
			TestImages.clutter(new File(neg, i + ".jpg"), 96, 160, r);
		}
		Configuration conf = new Configuration();
		GlobalHoGSVMTrainer trainer = new GlobalHoGSVMTrainer();
		// 6 positive and 6 negative samples, matching the images written above.
		trainer.train(conf, pos.getPath(), neg.getPath(), 6, 6);
		File model = new File(tmp.getRoot(), "model.data"), lsts = tmp.newFile("lsts.data");
		trainer.saveModel(conf, model.getPath());
		try (PrintWriter out = new PrintWriter(lsts)) {
			// The same template layout as the one ObjLSTsLearnerTest loads, but with HoG values of
			// 1.
			out.print("1\n1,9\n48,50,0,4.9,24.7,4.6,1,1,1,1,1,1,1,1,1\n");
		}
		// figures 0 and 1, clutter 2 and 3, a figure labeled negative 4
		Configurations.map_red_input_path = SampleDBs.make(tmp.newFolder("db"), r, 2, 2, 1);
		conf.set("lst.file", lsts.getPath());
		conf.set("detector.model", model.getPath());

		// Each job gets its own output path from the same conf, so the detection results stay
		// readable after the second job runs.
		Configurations.map_red_output_path = new File(tmp.getRoot(), "detection").getPath();
		new ParallelDetector().run(conf);
		// One line per label, -1 first. For the five samples above, the last field matches the
		// count per label: 3 negatives (2, 3, 4) and 2 positives (0, 1).
		assertEquals(Arrays.asList("-1,1,3", "1,2,2"),
				Files.readAllLines(new File(Configurations.map_red_output_path, "part-r-00000").toPath()));

		Configurations.map_red_output_path = new File(tmp.getRoot(), "hard").getPath();
		new PHardSampleSelector().run(conf);
		SequenceFileDB hard = new SequenceFileDB(Configurations.map_red_output_path + "/part-r-00000", false);
		assertTrue(hard.hasNextObject());
		// Only sample 4, the figure labeled negative, is selected.
		assertEquals(4, hard.getNextObject().getImageID());
		assertFalse(hard.hasNextObject());
		hard.closeDB();
	}

	/** a short, wide image is padded to 160 rows and keeps its width */
	@Test
	public void padsAShortWideImage() throws Exception {
		File image = new File(tmp.getRoot(), "wide.jpg");
		// 200x100 clutter; once loaded, imageOriginal has 160 rows and 200 columns, so the short
		// side is padded and the width kept.
		TestImages.clutter(image, 200, 100, new Random(3));
		HybridObjDetector detector = new HybridObjDetector();
		detector.loadImage(image.getPath());
		assertEquals(160, detector.imageOriginal.length);
		assertEquals(200, detector.imageOriginal[0].length);
	}

	/** the HoG feature of a window is taken at the window: a blank window and a striped one differ */
	@Test
	public void theHoGFeatureFollowsTheWindow() {
		// The left half (columns 0–99) is blank; the right half has horizontal stripes 8 rows
		// tall, since i / 8 % 2 gives 0 for rows 0–7 and 1 for rows 8–15, times 200.
		short[][] image = new short[160][200];
		for (int i = 0; i < 160; i++)
			for (int j = 100; j < 200; j++)
				image[i][j] = (short) (i / 8 % 2 * 200);
		MaxPooledImages pooled = new MaxPooledImages();
		pooled.setUnfilteredImages(new short[][][] { image });
		LSTemplate lst = new LSTemplate();
		// The second window's offset of 100 matches the column where the stripes begin, so its
		// feature must differ from the blank window's.
		assertFalse(Arrays.equals(lst.getGlobalHoGFeature(0, 0, pooled), lst.getGlobalHoGFeature(0, 100, pooled)));
	}
}
