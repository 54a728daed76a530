package com.mitabex.cv.fpursuit.mixed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mitabex.cv.TestImages;
import com.mitabex.cv.fpursuit.color.ColorFeaExtractor;
import com.mitabex.cv.fpursuit.color.ColorFeaMapper;

public class MixedPursuiterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void draw(File dir, Color... colors) throws Exception {
		for (int i = 0; i < colors.length; i++) {
			BufferedImage im = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
			TestImages.canvas(im, colors[i]);
			TestImages.write(im, new File(dir, i + ".png"));
		}
	}

	/**
	 * samples red and blue, references three blue and one red; the response is the distance of the colour histograms:
	 * the blue feature's, on the samples sqrt(2)/2, exceeds its mean on the references, lam = ln 3/sqrt(2) makes them
	 * meet and gains; the red one's lies below (lam 0, no gain) and comes second; a third round finds the pool used up
	 */
	@Test
	public void picksTheColourFeatureOfMostGainAndSavesTheModel() throws Exception {
		File samples = tmp.newFolder("selected"), references = tmp.newFolder("neg");
		draw(samples, Color.RED, Color.BLUE);
		draw(references, Color.BLUE, Color.BLUE, Color.BLUE, Color.RED);
		MixedPursuiter pursuiter = new MixedPursuiter();
		pursuiter.addExtractor(new ColorFeaExtractor());
		pursuiter.addFeatureMapper(new ColorFeaMapper());
		pursuiter.loadSamples(samples.getPath());
		pursuiter.loadReferences(references.getPath());
		pursuiter.run(3);

		MixedModel model = pursuiter.getModel();
		assertEquals(2, model.selected.size());
		assertSame(pursuiter.feaPool.get(1), model.selected.get(0));
		assertSame(pursuiter.feaPool.get(0), model.selected.get(1));
		assertEquals(Math.log(3) / Math.sqrt(2), model.selected.get(0).lam, 0.1);
		assertTrue(model.selected.get(0).gain > 0.1);
		assertEquals(0, model.selected.get(1).gain, 1e-9);

		String file = new File(tmp.getRoot(), "mixedModel.data").getPath();
		model.save(new Configuration(), file);
		MixedModel loaded = MixedModel.load(new Configuration(), file);
		assertEquals(2, loaded.selected.size());
		for (int i = 0; i < 2; i++)
			assertEquals(model.selected.get(i).obj2String(), loaded.selected.get(i).obj2String());
	}
}
