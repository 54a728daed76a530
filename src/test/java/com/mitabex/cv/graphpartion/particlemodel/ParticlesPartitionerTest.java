/*
 * Runs block particles through parameter pursuit, a save and reload, and graph partitioning. Three
 * blocks get soft HoG centroids from one generated sample image and are saved. ParticlePursuiter
 * loads them with sample and reference images and estimates each particle's parameters, and the
 * result is saved again. ParticlesPartitioner reloads that file; each particle must match its
 * estimated original before the partitioner runs on the samples. The static response table is
 * shared state, so it is cleared first.
 */
package com.mitabex.cv.graphpartion.particlemodel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mitabex.cv.TestImages;
import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.fpursuit.particle.ParticlePursuiter;
import com.mitabex.cv.fpursuit.particle.PursuitableParticle;
import com.mitabex.cv.fpursuit.particle.PursuitableParticles;
import com.mitabex.cv.fpursuit.patch.PatchRespTable;
import com.mitabex.cv.ldl.BlockParticle;
import com.mitabex.cv.ldl.BlockParticles;
import com.mitabex.cv.utility.MyImage;

public class ParticlesPartitionerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** block particles get their lam, lz and lam table from the samples and references, keep them through the particles file, and the partitioner runs on them */
	@Test
	public void estimatesSavesAndPartitionsTheParticles() throws Exception {
		// PatchRespTable.resps is static, so values left by an earlier test in the same JVM would
		// otherwise carry over; every row is reset to EMPTY_FLAG.
		for (double[] row : PatchRespTable.resps)
			Arrays.fill(row, PatchRespTable.EMPTY_FLAG);
		File samples = tmp.newFolder("samples"), refs = tmp.newFolder("refs");
		// A fixed seed makes the generated figure and clutter images the same on every run.
		Random r = new Random(3);
		for (int i = 0; i < 4; i++) {
			TestImages.figure(new File(samples, i + ".jpg"), 96, 160, r);
			TestImages.clutter(new File(refs, i + ".jpg"), 96, 160, r);
		}
		MyImage image = new MyImage();
		image.loadFromFile(new File(samples, "0.jpg"));
		BlockParticles blocks = new BlockParticles();
		// The loop gives tops 24, 64 and 104 (144 fails the bound), so there are three blocks of
		// 2x2 cells of 8 pixels at column 32. This matches the three particles checked below.
		for (int top = 24; top < 140; top += 40) {
			BlockParticle block = new BlockParticle();
			block.setTop(top);
			block.setLeft(32);
			block.setCellSize(8);
			block.setCellRows(2);
			block.setCellCols(2);
			// The centroid is the 9-bin soft HoG of the block's own area in sample 0.
			block.setCenroid(HoGOperator.calSoftHoG(top, 32, 8, 2, 2, 9, image.getColorLattice()));
			blocks.addParticle(block);
		}
		File blockFile = new File(tmp.getRoot(), "blocks.data"), particleFile = new File(tmp.getRoot(), "pparticles.data");
		blocks.saveToLocal(blockFile.getPath());

		ParticlePursuiter pursuiter = new ParticlePursuiter();
		pursuiter.loadParticles(blockFile.getPath());
		pursuiter.loadData(samples.getPath(), refs.getPath());
		pursuiter.estimateParams();
		ArrayList<PursuitableParticle> estimated = pursuiter.getParticles();
		PursuitableParticles.save(estimated, particleFile.getPath());

		ParticlesPartitioner partitioner = new ParticlesPartitioner();
		partitioner.loadParticles(particleFile.getPath());
		// The particles file keeps one particle per block, in the order they were added.
		assertEquals(3, partitioner.particles.size());
		for (int i = 0; i < 3; i++) {
			PursuitableParticle before = estimated.get(i), after = partitioner.particles.get(i);
			// The reloaded particle must give the same lam, lz, score on image 0 and estimate at
			// 0.5 as the one the pursuiter produced.
			assertEquals(before.getLam(), after.getLam(), 1e-4);
			assertEquals(before.getLz(), after.getLz(), 1e-4);
			assertEquals(before.score(image.getColorLattice()), after.score(image.getColorLattice()), 1e-3);
			assertEquals(before.estimate(0.5).getLz(), after.estimate(0.5).getLz(), 1e-4);
		}
		// run reads the samples from sampleDir, so it is set before the call; the graph must end
		// with one node per particle.
		partitioner.sampleDir = samples.getPath();
		partitioner.run(3);
		assertEquals(3, partitioner.graph.getNodes().size());
	}
}
