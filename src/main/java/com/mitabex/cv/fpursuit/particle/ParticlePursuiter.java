package com.mitabex.cv.fpursuit.particle;

import com.mitabex.cv.fpursuit.FeatureMap;
import com.mitabex.cv.fpursuit.PursuitableBase;
import com.mitabex.cv.fpursuit.patch.PatchMap;
import com.mitabex.cv.ldl.BlockParticle;
import com.mitabex.cv.ldl.BlockParticles;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Estimates the lam and lz of block particles from samples of an object and reference images.
 */
public class ParticlePursuiter {
	ArrayList<PursuitableParticle> particles = new ArrayList<PursuitableParticle>();
	ArrayList<FeatureMap> samData = new ArrayList<FeatureMap>();
	ArrayList<FeatureMap> refData = new ArrayList<FeatureMap>();

	/**
	 * @param fileName the block particles, as ldl.BlockParticles saves them
	 */
	public void loadParticles(String fileName) throws IOException {
		BlockParticles blocks = new BlockParticles();
		blocks.loadFromLocal(fileName);
		for (BlockParticle block : blocks.getParticles()) {
			particles.add(new PursuitableParticle(block));
		}
	}

	public void loadData(String samDirName, String refDirName) throws IOException {
		loadData(samDirName, samData);
		loadData(refDirName, refData);
	}

	void loadData(String dirName, ArrayList<FeatureMap> data) throws IOException {
		ArrayList<String> fileNames = new ArrayList<String>();
		DirVistor.listImgFiles(dirName, fileNames);
		for (String fileName : fileNames) {
			MyImage image = new MyImage();
			image.loadFromFile(new File(fileName));
			PatchMap matrix = new PatchMap();
			matrix.content = image.getColorLattice();
			// samples and references apart in PatchRespTable
			matrix.setImageID(samData.size() + refData.size());
			matrix.setFileName(fileName);
			data.add(matrix);
		}
	}

	/**
	 * lam and lz of each particle: the reference gives its lam-Z-exp table,
	 * the average response on the samples picks the entry.
	 */
	public void estimateParams() {
		for (PursuitableParticle particle : particles) {
			particle.setRefData(refData);
			particle.exp2lamTable(new ArrayList<PursuitableBase>());
			double sum = 0;
			for (FeatureMap map : samData) {
				sum += particle.score(map);
			}
			particle.estimate(sum / samData.size());
		}
	}

	public ArrayList<PursuitableParticle> getParticles() {
		return particles;
	}
}
