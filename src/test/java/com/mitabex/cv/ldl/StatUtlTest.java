package com.mitabex.cv.ldl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StatUtlTest {
	/** a particle that separates its samples gets a threshold between them and a finite lambda and gain */
	@Test
	public void findsTheThresholdAndAFiniteWeightOfASeparatingParticle() {
		StatUtl stat = new StatUtl();
		// After feature id 7 come label and response pairs: positives at 0.5, 0.6 and 0.7,
		// negatives at 2.0 and 3.0. Any threshold from 0.7 up to below 2.0 separates them.
		stat.loadResponse("7,1,0.5,1,0.6,-1,2.0,-1,3.0,1,0.7");
		stat.calEps();
		assertEquals(7, stat.feaID);
		assertTrue("eps " + stat.eps, stat.eps >= 0.7 && stat.eps < 2.0);
		assertEquals(0, stat.errorRate, 0);
		assertTrue("lambda " + stat.lemda, stat.lemda > 0 && !Double.isInfinite(stat.lemda));
		assertTrue("gain " + stat.gain, stat.gain > 0 && !Double.isNaN(stat.gain));
	}
}
