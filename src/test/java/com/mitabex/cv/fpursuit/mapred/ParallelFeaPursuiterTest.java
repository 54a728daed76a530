/*
 * Tests the feature pursuiter on response tables written to a temporary folder. A table line is a
 * feature id followed by label, response pairs: ten positives labelled 1, then
 * PursuiterConfig.ref_samples references. configure points the static PursuiterConfig paths at the
 * folder before each run. run(n) then leaves a model file whose lines begin with the picked
 * feature, its gain and its lam, plus a weights file with one value per reference. A last test
 * drives ParamEstimator directly, with a positive mean past all the references.
 */
package com.mitabex.cv.fpursuit.mapred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mitabex.cv.fpursuit.Param;
import com.mitabex.cv.fpursuit.ParamEstimator;

public class ParallelFeaPursuiterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** feature 3 separates the positives from the references most, feature 1 next: they are picked in that order */
	@Test
	public void picksTheFeaturesWithTheHighestGainFirst() throws Exception {
		File dir = tmp.getRoot();
		File table = new File(dir, "resmap.data");
		Random random = new Random(7);
		// The field is static, so each test sets it before writing its table; the loops below
		// write that many references.
		PursuiterConfig.ref_samples = 30;
		try (PrintWriter out = new PrintWriter(table)) {
			for (int fea = 0; fea < 5; fea++) {
				// Positives of feature 3 fall in [0.70, 0.80), those of feature 1 in [0.60, 0.70)
				// and the rest in [0.45, 0.55). References are uniform on [0, 1) with mean 0.5, so
				// features 0, 2 and 4 do not separate at all.
				double mean = fea == 3 ? 0.75 : fea == 1 ? 0.65 : 0.5;
				StringBuilder line = new StringBuilder().append(fea);
				for (int i = 0; i < 10; i++)
					line.append(String.format(",1,%.4f", mean - 0.05 + 0.1 * random.nextDouble()));
				for (int i = 0; i < PursuiterConfig.ref_samples; i++)
					line.append(String.format(",0,%.4f", random.nextDouble()));
				out.println(line);
			}
		}
		configure(dir, table);

		new ParallelFeaPursuiter().run(2);

		List<String> model = Files.readAllLines(new File(PursuiterConfig.final_classifier_file).toPath());
		assertEquals(2, model.size());
		assertEquals("3", model.get(0).split(",")[0]);
		assertEquals("1", model.get(1).split(",")[0]);
		String weights = new String(Files.readAllBytes(new File(PursuiterConfig.sample_weights_file).toPath()));
		// One weight per reference, comma separated.
		assertEquals(PursuiterConfig.ref_samples, weights.split(",").length);
		assertNotEquals("the weights are updated after each pick", 1.0, Double.parseDouble(weights.split(",")[0]), 1e-9);
	}

	/** responses that are distances, lower on the positives (as the patches' scores): the pick gets a negative lam and a gain */
	@Test
	public void lowerResponsesOnThePositivesGetANegativeLam() throws Exception {
		File dir = tmp.getRoot();
		File table = new File(dir, "resmap.data");
		Random random = new Random(8);
		PursuiterConfig.ref_samples = 30;
		try (PrintWriter out = new PrintWriter(table)) {
			StringBuilder line = new StringBuilder("0");
			for (int i = 0; i < 10; i++)
				line.append(String.format(",1,%.4f", 0.1 * random.nextDouble()));
			for (int i = 0; i < PursuiterConfig.ref_samples; i++)
				line.append(String.format(",-1,%.4f", random.nextDouble()));
			out.println(line);
		}
		configure(dir, table);

		new ParallelFeaPursuiter().run(1);

		String[] pick = Files.readAllLines(new File(PursuiterConfig.final_classifier_file).toPath()).get(0).split(",");
		assertTrue("gain " + pick[1], Double.parseDouble(pick[1]) > 1);
		assertTrue("lam " + pick[2], Double.parseDouble(pick[2]) < 0);
	}

	/** more rounds than features: the extra round picks nothing, the model and the weights stay as after the last pick */
	@Test
	public void moreRoundsThanFeaturesEndCleanly() throws Exception {
		File dir = tmp.getRoot();
		File table = new File(dir, "resmap.data");
		Random random = new Random(9);
		PursuiterConfig.ref_samples = 30;
		try (PrintWriter out = new PrintWriter(table)) {
			StringBuilder line = new StringBuilder("0");
			for (int i = 0; i < 10; i++)
				line.append(String.format(",1,%.4f", 0.7 + 0.1 * random.nextDouble()));
			for (int i = 0; i < PursuiterConfig.ref_samples; i++)
				line.append(String.format(",0,%.4f", random.nextDouble()));
			out.println(line);
		}
		configure(dir, table);
		File weights = new File(PursuiterConfig.sample_weights_file);

		new ParallelFeaPursuiter().run(1);
		// The weights after the single pick, kept to compare after the longer run.
		String once = new String(Files.readAllBytes(weights.toPath()));
		// A new pursuiter on the same files: the one feature is picked in round one, and round two
		// has nothing left to pick.
		new ParallelFeaPursuiter().run(2);

		assertEquals(1, Files.readAllLines(new File(PursuiterConfig.final_classifier_file).toPath()).size());
		assertEquals(once, new String(Files.readAllBytes(weights.toPath())));
	}

	/** positives above every reference: the average response lies past the whole lam table and takes its last lam */
	@Test
	public void responsesPastTheTableTakeTheLastLam() {
		ParamEstimator estimator = new ParamEstimator();
		estimator.lamIntervals = 100;
		estimator.setRefData(new double[] { 0, 0.5, 1 });
		estimator.setWeights(new double[] { 1, 1, 1 });
		// Equal weights and a single positive at 2, past the largest reference of 1.
		estimator.setPosData(new double[] { 2 });
		Param param = estimator.paramEstimate();
		assertEquals(9.9, param.getLam(), 1e-9);
		assertTrue("gain " + param.getGain(), param.getGain() > 0);
	}

	/** the pursuiter's files: the response table, and the rest in dir */
	private static void configure(File dir, File table) {
		// Every path lies under dir, which the TemporaryFolder rule makes fresh for each test; the
		// sorted classifiers file sits inside output_path.
		PursuiterConfig.feature_input_path = table.getPath();
		PursuiterConfig.sample_weights_file = new File(dir, "weights.data").getPath();
		PursuiterConfig.output_path = new File(dir, "output").getPath();
		PursuiterConfig.sorted_classifiers_file = new File(dir, "output/part-r-00000").getPath();
		PursuiterConfig.located_features_file = new File(dir, "located-fea.dat").getPath();
		PursuiterConfig.final_classifier_file = new File(dir, "model.data").getPath();
	}
}
