/*
 * Runs each extractor that FeatureType.newExtractor gives on drawn images whose expected result
 * follows from their geometry: a disc for SIFT's key point, two coloured halves for TINY, and
 * stripes of known width and direction for GIST and HOG. encode turns a BufferedImage into an
 * Image through ImageIO, as PNG where exact pixels matter and as JPEG elsewhere. The last test
 * runs every type together through ParallelMultiExtractor.
 */
package com.midadex.isimilar.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.Image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Each extractor as FeatureType.newExtractor(conf) gives it, on images drawn here.
 */
public class ExtractorsTest {
	/**
	 * JUnit makes a new instance for each test, so the property the last test sets does not reach
	 * the others.
	 */
	private final Config conf = new Config(false);

	private static Image encode(BufferedImage im, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, format, out);
		return new Image(out.toByteArray());
	}

	/** black stripes of the width on white, 400x400 */
	private static Image stripes(boolean vertical, int width) throws IOException {
		BufferedImage im = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 400, 400);
		g.setColor(Color.BLACK);
		// The period is twice the width, a black stripe then a white gap as wide; with width 12,
		// stripes start at 0, 24, 48 and so on.
		for (int p = 0; p < 400; p += 2 * width) {
			if (vertical)
				g.fillRect(p, 0, width, 400);
			else
				g.fillRect(0, p, 400, width);
		}
		return encode(im, "png");
	}

	/** a black disc at (300, 300) on white, 800x600 */
	private static Image disc() throws IOException {
		BufferedImage im = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 800, 600);
		g.setColor(Color.BLACK);
		// The bounding box from 240 to 360 puts the centre at (300, 300) with radius 60.
		g.fillOval(240, 240, 120, 120);
		return encode(im, "jpg");
	}

	/** SIFT through the JNI library sift: the image is scaled to 400, the disc's centre is a key point */
	@Test
	public void siftFindsTheDiscInTheScaledImage() throws IOException {
		List<ImFeature> feats = FeatureType.SIFT.newExtractor(conf).extract(disc());
		boolean atDisc = false;
		for (ImFeature feat : feats) {
			ImSiftFeature sift = (ImSiftFeature) feat;
			assertEquals(128, sift.getFeaDesc().length);
			double max = 0;
			for (double v : sift.getFeaDesc()) {
				assertTrue(v >= 0 && v <= 255);
				max = Math.max(max, v);
			}
			assertTrue(max > 50);
			// Scaling 800x600 so the longer side is 400 halves it, so the centre (300, 300) lands
			// at (150, 150); 2 pixels of slack allow for rounding.
			atDisc |= Math.abs(sift.getX() - 150) <= 2 && Math.abs(sift.getY() - 150) <= 2;
		}
		assertTrue(feats.size() + " key points, none at the disc", atDisc);
	}

	/** TINY through the JNI library tiny: 32x32 RGB less 128, from a PNG with alpha */
	@Test
	public void tinyIsTheImageAt32x32() throws IOException {
		// ARGB written as PNG keeps an alpha channel, which the extractor must cope with.
		BufferedImage im = new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 150, 200);
		g.setColor(Color.BLUE);
		g.fillRect(150, 0, 150, 200);
		List<ImFeature> feats = FeatureType.TINY.newExtractor(conf).extract(encode(im, "png"));
		assertEquals(1, feats.size());
		byte[] tiny = ((ImTinyFeature) feats.get(0)).getTinyFeat();
		assertEquals(32 * 32 * 3, tiny.length);
		// Pixel (row, col) starts at (row * 32 + col) * 3: left is row 10, column 4, inside the
		// red half; right is row 20, column 28, inside the blue half.
		int left = (10 * 32 + 4) * 3, right = (20 * 32 + 28) * 3;
		// Red 255 less 128 is 127 and 0 less 128 is -128; offset +2 is the third channel, so
		// channels run R, G, B; the delta of 8 allows for resizing.
		assertEquals(127, tiny[left], 8);
		assertEquals(-128, tiny[left + 2], 8);
		assertEquals(-128, tiny[right], 8);
		assertEquals(127, tiny[right + 2], 8);
	}

	/** the strongest Gabor filter of 20 (3 scales: 8, 8, 4 orientations) follows the stripes' width and turn */
	@Test
	public void gistFollowsTheOrientationAndScaleOfStripes() throws IOException {
		FeaExtractor extractor = FeatureType.GIST.newExtractor(conf);
		// Filters are numbered by scale: 0 to 7, 8 to 15, then 16 to 19. Width 12 peaks at 12
		// vertical and 8 horizontal, four of eight orientations apart in the second scale; width
		// 24 moves the peak to the coarser third scale.
		assertEquals(12, strongestFilter(extractor.extract(stripes(true, 12))));
		assertEquals(8, strongestFilter(extractor.extract(stripes(false, 12))));
		assertEquals(18, strongestFilter(extractor.extract(stripes(true, 24))));
		// Three bytes are no image: the result is an empty list rather than an exception.
		assertEquals(0, extractor.extract(new Image(new byte[] { 1, 2, 3 })).size());
	}

	private static int strongestFilter(List<ImFeature> feats) {
		assertEquals(1, feats.size());
		short[] gist = ((ImGistFeature) feats.get(0)).getGistFea();
		// 20 filters times 16 cells, with a filter's cells adjacent.
		assertEquals(320, gist.length);
		double norm = 0;
		int best = 0, bestSum = -1;
		for (int f = 0; f < 20; f++) {
			int sum = 0;
			for (int cell = 0; cell < 16; cell++) {
				sum += gist[f * 16 + cell];
				norm += gist[f * 16 + cell] * gist[f * 16 + cell];
			}
			// Strictly greater keeps the lowest index on ties, and bestSum starting at -1 lets
			// filter 0 win when every sum is 0.
			if (sum > bestSum) {
				bestSum = sum;
				best = f;
			}
		}
		// The shorts must form a vector of length 1000, within 5.
		assertEquals(1000, Math.sqrt(norm), 5);
		return best;
	}

	/** HOG: vertical edges weigh in the bins of 0 and 180 degrees, horizontal ones in 90 and 270 */
	@Test
	public void hogWeighsTheEdgesByDirection() throws IOException {
		FeaExtractor extractor = FeatureType.HOG.newExtractor(conf);
		byte[] vertical = ((ImHoGFeature) extractor.extract(stripes(true, 10)).get(0)).getHist();
		byte[] horizontal = ((ImHoGFeature) extractor.extract(stripes(false, 10)).get(0)).getHist();
		assertEquals(8, vertical.length);
		// The bytes are unsigned, hence & 0xff; of 8 bins 45 degrees apart, 0 and 4 are 0 and 180
		// degrees.
		assertTrue((vertical[0] & 0xff) + (vertical[4] & 0xff) > 230);
		assertTrue((horizontal[2] & 0xff) + (horizontal[6] & 0xff) > 230);
	}

	/** the multi extractor runs the listed extractors (names in any case) on one image */
	@Test
	public void parallelMultiExtractorGathersEveryType() throws IOException {
		// Names are trimmed and matched in any case.
		conf.setProperty(ParallelMultiExtractor.MULTI_EXTRACTOR_PROP, "sift, TINY,Gist,hog,MSER");
		ParallelMultiExtractor extractor = new ParallelMultiExtractor();
		extractor.init(conf);
		Map<FeatureType, Integer> counts = new HashMap<FeatureType, Integer>();
		for (ImFeature feat : extractor.extract(disc())) {
			Integer count = counts.get(feat.featType());
			counts.put(feat.featType(), count == null ? 1 : count + 1);
		}
		// Five keys show each listed type ran; TINY, GIST and HOG give one feature per image, SIFT
		// and MSER one per key point or region.
		assertEquals(5, counts.size());
		assertEquals(1, (int) counts.get(FeatureType.TINY));
		assertEquals(1, (int) counts.get(FeatureType.GIST));
		assertEquals(1, (int) counts.get(FeatureType.HOG));
		assertTrue(counts.get(FeatureType.SIFT) > 0);
		assertTrue(counts.get(FeatureType.MSER) > 0);
	}
}
