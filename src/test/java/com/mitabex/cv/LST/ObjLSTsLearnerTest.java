/*
 * Generates synthetic clutter and figure JPEGs and estimates natural statistics from the clutter,
 * then saves them. It then learns one template on the figures with a one-window config, exports
 * it, reloads it and checks that its bases lie on the figure. The static Configurations window
 * list and CorrelationMap are set up before learning. A second test loads a hand-written template
 * whose HoG values are all zero.
 */
package com.mitabex.cv.LST;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mitabex.cv.TestImages;
import com.mitabex.cv.filter.FilterOperator;

public class ObjLSTsLearnerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** natural statistics from clutter, then one template learned on figures: its bases lie on the figure's edges */
	@Test
	public void learnsATemplateOnTheEdgesOfTheAlignedSamples() throws Exception {
		Random r = new Random(3);
		File neg = tmp.newFolder("neg"), pos = tmp.newFolder("pos");
		// 6 clutter images of 80x80 and 10 figure images of 96x160, all from one generator seeded
		// with 3.
		for (int i = 0; i < 6; i++)
			TestImages.clutter(new File(neg, i + ".jpg"), 80, 80, r);
		for (int i = 0; i < 10; i++)
			TestImages.figure(new File(pos, i + ".jpg"), 96, 160, r);
		NaturalStatEstimator stat = new NaturalStatEstimator(neg.getPath(), 50, 50);
		stat.learn();
		File statFile = new File(tmp.getRoot(), "nat_stat.data");
		stat.saveToFile(statFile.getPath());
		for (int k = 1; k < stat.M; k++)
			assertTrue("the mean response grows with lambda", stat.e[k] > stat.e[k - 1]);

		File cfg = new File(tmp.getRoot(), "lstConfig.cfg");
		try (PrintWriter out = new PrintWriter(cfg)) {
			// The config gives the window 0,0,95,159, covering a whole 96x160 sample, then 1, then
			// the same window again.
			out.print("0,0,95,159\n1\n0,0,95,159\n");
		}
		// lstWins is static and may still hold windows loaded in the same JVM, so it is emptied
		// before loading.
		Configurations.lstWins.clear();
		Configurations.loadConfigs(cfg.getPath());
		ObjLSTsLearner learner = new ObjLSTsLearner();
		learner.setPosSamplesDir(pos.getPath());
		CorrelationMap.construct(new FilterOperator(new double[] { 0.7 }, 16).filters[0]);
		learner.loadNaturalStat(statFile.getPath());
		learner.learnRandSam(10, 1, 1, 2);
		File lstFile = new File(tmp.getRoot(), "lsts.data");
		learner.exportLSTs(lstFile.getPath());

		LSTemplates lsts = new LSTemplates();
		lsts.loadLSTs(lstFile.getPath());
		assertEquals(1, lsts.getLSTSize());
		LSTemplate lst = lsts.getLST(0);
		assertTrue(lst.getBasisNum() >= 2);
		// Each bound widens the figure's extent by 5 pixels on each side: x 29−5=24 to 67+5=72, y
		// 13−5=8 to 150+5=155.
		for (int i = 0; i < lst.getBasisNum(); i++) {
			ActiveBase base = lst.getABase(i);
			// the figure spans x 29..67 (body) and y 13..150; the background around it is plain
			assertTrue("x " + base.xInBBox, base.xInBBox >= 24 && base.xInBBox <= 72);
			assertTrue("y " + base.yInBBox, base.yInBBox >= 8 && base.yInBBox <= 155);
		}
	}

	/** a template saved without cell HoGs loads back with zero HoGs, not NaN */
	@Test
	public void loadsTheZeroHoGsOfATemplate() throws Exception {
		File file = tmp.newFile("lsts.data");
		try (PrintWriter out = new PrintWriter(file)) {
			// One basis line whose last nine values are all 0.
			out.print("1\n1,9\n48,50,0,4.9,24.7,4.6,0,0,0,0,0,0,0,0,0\n");
		}
		LSTemplates lsts = new LSTemplates();
		lsts.loadLSTs(file.getPath());
		// A delta of 0 still fails on NaN, since NaN never equals 0.0.
		assertEquals(0.0, lsts.getLST(0).hogs[0][0], 0);
	}
}
