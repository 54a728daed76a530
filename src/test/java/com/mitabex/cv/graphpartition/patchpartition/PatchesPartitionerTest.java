/*
 * Builds a pool of HoG patches, saves it, and lets PatchesPartitioner correlate and partition them
 * over a folder of stripe images. The patch responses go through the static PatchRespTable, so it
 * is cleared first. After run, corrTable must be a square table over all patches that holds valid
 * correlations, and the inner partitioner must have a status.
 */
package com.mitabex.cv.graphpartition.patchpartition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mitabex.cv.TestImages;
import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.fpursuit.patch.PatchRespTable;
import com.mitabex.cv.fpursuit.patch.PursuitablePatchFea;
import com.mitabex.cv.fpursuit.patch.PursuitablePatches;
import com.mitabex.cv.utility.MyImage;

public class PatchesPartitionerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** the responses kept in PatchRespTable give each pair of patches a correlation in [-1, 1], 1 for a patch with itself */
	@Test
	public void correlatesThePatchesOnTheSamplesAndPartitions() throws Exception {
		// resps is static: resetting every row to EMPTY_FLAG keeps responses from another test out
		// of the correlations.
		for (double[] row : PatchRespTable.resps)
			Arrays.fill(row, PatchRespTable.EMPTY_FLAG);
		File samples = tmp.newFolder("pos");
		// Six stripe images, with angle 0 to 150 in steps of 30 and last argument 8 to 13, so each
		// sample differs.
		for (int i = 0; i < 6; i++)
			TestImages.stripes(new File(samples, i + ".jpg"), 96, 160, 30 * i, 8 + i);
		MyImage image = new MyImage();
		image.loadFromFile(new File(samples, "0.jpg"));
		ArrayList<PursuitablePatchFea> patches = new ArrayList<PursuitablePatchFea>();
		// Tops 16, 40, 64, 88, 112, 136 and lefts 16, 36, 56, 76 give 6 x 4 = 24 patches.
		for (int top = 16; top < 140; top += 24)
			for (int left = 16; left < 80; left += 20) {
				PursuitablePatchFea patch = new PursuitablePatchFea(0.0d, 4.0d, -20.0d, 10.0d, 100, 100);
				patch.setTop(top);
				patch.setLeft(left);
				patch.setCellSize(8);
				patch.setRowCells(2);
				patch.setColCells(2);
				patch.setHog(HoGOperator.calSoftHoG(top, left, 8, 2, 2, 9, image.getColorLattice()));
				// An all-zero 3x16x16 content matches the 2x2 cells of 8 pixels.
				patch.setContent(new short[3][16][16]);
				patch.setLam(-2.0);
				patch.setLz(-1.0);
				patches.add(patch);
			}
		File pool = new File(tmp.getRoot(), "patches.data");
		PursuitablePatches.save(patches, pool.getPath());

		PatchesPartitioner partitioner = new PatchesPartitioner();
		partitioner.loadPatches(pool.getPath());
		partitioner.sampleDir = samples.getPath();
		partitioner.run(3);

		// One row per patch; the loops below check every pair, diagonal included.
		assertEquals(patches.size(), partitioner.corrTable.length);
		for (int i = 0; i < patches.size(); i++)
			for (int j = 0; j < patches.size(); j++) {
				double corr = partitioner.corrTable[i][j];
				// The 1e-9 slack allows rounding just past 1 in a correlation computed in doubles.
				assertTrue(i + "," + j + ": " + corr, Math.abs(corr) <= 1 + 1e-9);
				if (i == j) assertEquals(1.0, corr, 1e-9);
			}
		assertNotNull(partitioner.partitioner.getStatus());
	}
}
