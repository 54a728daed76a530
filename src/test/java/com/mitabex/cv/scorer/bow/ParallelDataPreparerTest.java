/*
 * Checks that ParallelDataPreparer rewrites each row of a score table so that the scores of the
 * selected samples come first, labeled positive. The original scores follow unchanged, labeled
 * negative. main takes the table, the output folder, the id file, the sample count and the
 * selected count.
 */
package com.mitabex.cv.scorer.bow;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParallelDataPreparerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** the scores of the selected samples 2 and 0 come first as positives, then all four as they were */
	@Test
	public void putsTheSelectedSamplesFirstAsPositives() throws Exception {
		File table = tmp.newFile("table.data"), ids = tmp.newFile("ids.data");
		Files.write(table.toPath(), Arrays.asList("7,-1,1.0000,-1,2.0000,-1,3.0000,-1,4.0000", "9,-1,0.0000,-1,5.0000,-1,0.0000,-1,6.0000"));
		// Samples 2 and 0 are selected, in that order; the arguments "4" and "2" match the four
		// scores a row and the two ids.
		Files.write(ids.toPath(), Arrays.asList("2,0"));
		File output = new File(tmp.getRoot(), "prepared");

		ParallelDataPreparer.main(new String[] { table.getPath(), output.getPath(), ids.getPath(), "4", "2" });

		// Row 7 starts with 1,3.0000 for sample 2 and 1,1.0000 for sample 0, then all four
		// original -1 pairs.
		assertEquals(Arrays.asList("7,1,3.0000,1,1.0000,-1,1.0000,-1,2.0000,-1,3.0000,-1,4.0000",
				"9,1,0.0000,1,0.0000,-1,0.0000,-1,5.0000,-1,0.0000,-1,6.0000"),
				Files.readAllLines(new File(output, "part-r-00000").toPath()));
	}
}
