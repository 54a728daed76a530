package com.mitabex.cv.svm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SVMTrainerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a linear SVM trained on part of two drawn clouds labels the rest; saved with its support vectors and loaded, it keeps them, w, rho and its answers */
	@Test
	public void separatesTwoCloudsAndKeepsItsModelOnDisk() throws Exception {
		Random r = new Random(11);
		double[][] pos = new double[60][3], neg = new double[60][3];
		for (int i = 0; i < 60; i++)
			for (int j = 0; j < 3; j++) {
				pos[i][j] = r.nextGaussian() + (j == 0 ? 3 : 1);
				neg[i][j] = r.nextGaussian() + (j == 0 ? -3 : 1);
			}
		SVMTrainer trainer = new SVMTrainer();
		trainer.loadData(pos, neg, 20, 40, 0, 40);
		trainer.train();
		SVMModel model = trainer.getModel();
		assertEquals(3, model.w.length);
		for (int i = 0; i < 20; i++) {
			assertEquals(1, model.predictLabel(pos[i]));
			assertEquals(-1, model.predictLabel(neg[40 + i]));
		}

		File file = new File(tmp.getRoot(), "svm.model");
		model.saveSVs = true;
		model.save(new Configuration(), file.getPath());
		SVMModel loaded = SVMModel.loadModel(new Configuration(), file.getPath());
		assertArrayEquals(model.w, loaded.w, 0);
		assertEquals(model.rho[0], loaded.rho[0], 0);
		assertArrayEquals(model.sv_coef[0], loaded.sv_coef[0], 0);
		for (int i = 0; i < model.l; i++)
			for (int j = 0; j < 3; j++)
				assertEquals(model.SV[i][j].value, loaded.SV[i][j].value, 0);
		for (int i = 0; i < 60; i++) {
			assertEquals(model.predictVal(pos[i]), loaded.predictVal(pos[i]), 1e-12);
			assertEquals(model.predictVal(neg[i]), loaded.predictVal(neg[i]), 1e-12);
		}
	}
}
