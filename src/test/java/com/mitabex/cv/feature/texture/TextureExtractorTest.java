/*
 * Draws stripe images, takes the texture feature of each file and compares L2 distances. The same
 * horizontal stripes in a 64x56 image must lie within 0.1 of the 60x60 query, and the vertical and
 * diagonal stripes well beyond that.
 */
package com.mitabex.cv.feature.texture;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mitabex.cv.TestImages;
import com.mitabex.cv.utility.DistUtl;

public class TextureExtractorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** horizontal stripes are nearer to horizontal stripes of another image than to vertical or diagonal ones */
	@Test
	public void findsTheSameTextureNearest() throws Exception {
		File query = tmp.newFile("a25.png"), same = tmp.newFile("h.png"), vertical = tmp.newFile("v.png"), diagonal = tmp.newFile("d.png");
		TestImages.stripes(query, 60, 60, 0, 8);
		TestImages.stripes(same, 64, 56, 0, 8);
		TestImages.stripes(vertical, 60, 60, 90, 8);
		TestImages.stripes(diagonal, 60, 60, 45, 8);
		double[] fea = TextureExtractor.getTextureFea(query.getPath());
		double near = DistUtl.L2Dist(fea, TextureExtractor.getTextureFea(same.getPath()));
		assertTrue(near < 0.1);
		// The bound needs both a ratio and a fixed margin: with near = 0.05 the other distances
		// must exceed 0.55.
		assertTrue(DistUtl.L2Dist(fea, TextureExtractor.getTextureFea(vertical.getPath())) > 5 * near + 0.3);
		assertTrue(DistUtl.L2Dist(fea, TextureExtractor.getTextureFea(diagonal.getPath())) > 5 * near + 0.3);
	}
}
