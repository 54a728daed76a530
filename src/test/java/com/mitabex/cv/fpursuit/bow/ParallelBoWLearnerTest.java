package com.mitabex.cv.fpursuit.bow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.WritableUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParallelBoWLearnerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** words 0 and 3 come with the images of blue, 0 the more; word 2 with those of yellow; word 1 is in every image and in no model */
	@Test
	public void keepsTheWordsOfATagsImagesByGain() throws Exception {
		File table = tmp.newFile("table.data"), tag2id = tmp.newFile("tag2ims.data");
		Files.write(table.toPath(), Arrays.asList(
				"0,-1,4,-1,3,-1,5,-1,0,-1,0,-1,0",
				"1,-1,1,-1,1,-1,1,-1,1,-1,1,-1,1",
				"2,-1,0,-1,0,-1,0,-1,2,-1,3,-1,2",
				"3,-1,1,-1,1,-1,0,-1,0,-1,0,-1,0"));
		Files.write(tag2id.toPath(), Arrays.asList("blue,0,1,2", "yellow,3,4,5"));
		File output = new File(tmp.getRoot(), "model");

		ParallelBoWLearner.main(new String[] { table.getPath(), output.getPath(), tag2id.getPath(), "6" });

		List<String> model = Files.readAllLines(new File(output, "part-r-00000").toPath());
		assertEquals(2, model.size());
		String[] blue = model.get(0).split(","), yellow = model.get(1).split(",");
		assertEquals(Arrays.asList("blue", "0", "3"), Arrays.asList(blue[0], blue[1], blue[5]));
		assertEquals(9, blue.length);
		assertTrue(Double.parseDouble(blue[2]) > Double.parseDouble(blue[6]));
		assertEquals(Arrays.asList("yellow", "2"), Arrays.asList(yellow[0], yellow[1]));
		assertEquals(5, yellow.length);
	}

	/** a gain record handed from map to reduce keeps its feature type with its word and gain */
	@Test
	public void aGainRecordKeepsItsFeatureTypeInTransit() {
		GainRecord record = new GainRecord();
		record.feaType = GainRecord.COLOR_FEA;
		record.feaID = 7;
		record.gain = 0.5;
		GainRecord copy = WritableUtils.clone(record, new Configuration());
		assertEquals(GainRecord.COLOR_FEA, copy.feaType);
		assertEquals(7, copy.feaID);
		assertEquals(0.5, copy.gain, 0);
	}
}
