/*
 * Runs the gist learner on a feature response table and a tag-to-image list for six images. It
 * checks the model file: one line per tag, naming the feature that responds to that tag's images.
 */
package com.mitabex.cv.fpursuit.gist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParallelGistLearnerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** the responses of feature 0 are high on the images of blue, those of feature 1 on the images of yellow; feature 2 is flat */
	@Test
	public void keepsTheFeaturesThatRespondToATagsImages() throws Exception {
		File table = tmp.newFile("gist.data"), tag2id = tmp.newFile("tag2ims.data");
		// A row is a feature id, then its responses on images 0 to 5; blue holds images 0 to 2 and
		// yellow images 3 to 5.
		Files.write(table.toPath(), Arrays.asList("0,30,25,30,0,5,0", "1,0,0,5,20,20,25", "2,10,10,10,10,10,10"));
		Files.write(tag2id.toPath(), Arrays.asList("blue,0,1,2", "yellow,3,4,5"));
		File output = new File(tmp.getRoot(), "model");

		ParallelGistLearner.main(new String[] { table.getPath(), output.getPath(), tag2id.getPath(), "6" });

		List<String> model = Files.readAllLines(new File(output, "part-r-00000").toPath());
		assertEquals(2, model.size());
		String[] blue = model.get(0).split(","), yellow = model.get(1).split(",");
		assertEquals(Arrays.asList("blue", "0"), Arrays.asList(blue[0], blue[1]));
		assertEquals(Arrays.asList("yellow", "1"), Arrays.asList(yellow[0], yellow[1]));
		// 5 fields: the tag, then one feature with three numbers.
		assertEquals(5, blue.length);
		assertTrue(Double.parseDouble(yellow[2]) > 0);
	}
}
