/*
 * Checks the text pipeline from raw documents to a saved term model and back. DocTermTable counts
 * each term per document, keyed by the number in the file name, and folds case and strips
 * punctuation. ProbModeller turns those counts into per-term parameters and writes one line per
 * term. A fresh ProbModeller then reloads the file and prints an estimate for a term to standard
 * output.
 */
package com.mitabex.cv.fpursuit.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProbModellerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a term's counts in the documents give its model of 200 lam intervals, by which a term used twice gains */
	@Test
	public void modelsTheTermFrequenciesOfTheDocuments() throws Exception {
		File docs = tmp.newFolder("talk.politics.guns"), params = new File(tmp.getRoot(), "param.txt");
		// Three spellings of one word in this file must all count as the same term.
		Files.write(new File(docs, "53293").toPath(), Arrays.asList("Gun, gun:", "gun!"));
		Files.write(new File(docs, "53294").toPath(), Arrays.asList("gun."));
		DocTermTable table = new DocTermTable();
		table.loadDocs(docs.getPath());
		// "Gun,", "gun:" and "gun!" all fold to "gun", so document 53293 holds it 3 times and the
		// two files yield just one distinct term.
		assertEquals(Integer.valueOf(3), table.getDocFreqs("gun").get(53293));
		assertEquals(Integer.valueOf(1), table.getDocFreqs("gun").get(53294));
		assertEquals(1, table.allTerms.size());

		ProbModeller modeller = new ProbModeller();
		modeller.loadDocTermTable(table);
		modeller.saveParams(params.getPath());
		List<String> lines = Files.readAllLines(params.toPath());
		assertEquals(1, lines.size());
		// One term gives one line of 2 leading fields plus 3 values for each of the 200 intervals,
		// so 602 comma-separated fields.
		assertEquals(2 + 3 * 200, lines.get(0).split(",").length);

		ProbModeller loaded = new ProbModeller();
		loaded.loadModel(params.getPath());
		// estimate prints rather than returns, so stdout is swapped for a buffer and restored in
		// finally, so a failing estimate cannot leave System.out redirected.
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			loaded.estimate("gun", 2);
		} finally {
			System.setOut(stdout);
		}
		// Splitting on both ':' and ',' leaves "lam" as the first token; the sixth token must be a
		// positive number for a term used twice.
		String[] estimate = out.toString().trim().split("[:,]");
		assertEquals("lam", estimate[0]);
		assertTrue(out.toString(), Double.parseDouble(estimate[5]) > 0);
	}
}
