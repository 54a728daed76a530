/*
 * Wraps a BlockParticle as a PursuitableBase feature. On a raw lattice its response is the block's
 * score at offset (0,0). On a PatchMap the response is cached in PatchRespTable by particle ID and
 * image ID, so each pair is computed once. obj2String and load write and read one comma-separated
 * line: particle ID, lam, lz, block geometry, centroid length and values, then table size and lam,
 * lz, exp triples. The two methods must change together.
 */
package com.mitabex.cv.fpursuit.particle;

import com.mitabex.cv.fpursuit.FeatureMap;
import com.mitabex.cv.fpursuit.PursuitableBase;
import com.mitabex.cv.fpursuit.patch.PatchMap;
import com.mitabex.cv.fpursuit.patch.PatchRespTable;
import com.mitabex.cv.ldl.BlockParticle;

import java.util.StringTokenizer;

/**
 * A block particle (a HoG block and its centroid) as a pursuitable feature:
 * its response is the distance of the block's HoG in an image to the centroid.
 */
public class PursuitableParticle extends PursuitableBase {
	BlockParticle block;

	public PursuitableParticle() {
		this(new BlockParticle());
	}

	public PursuitableParticle(BlockParticle block) {
		super(0.0d, 4.0d, -20.0d, 10.0d, 100, 100);
		this.block = block;
	}

	@Override
	public double score(short[][][] lattice) {
		return block.score(0, 0, lattice);
	}

	@Override
	public double score(FeatureMap image) {
		// Only PatchMap inputs are handled; any other FeatureMap subclass throws
		// ClassCastException.
		PatchMap data = (PatchMap) image;
		double score = PatchRespTable.get(block.getParticleID(), data.getImageID());
		// The cache is keyed by particle ID and image ID only, so particles or images that share
		// an ID share one entry. A genuine score equal to EMPTY_FLAG is recomputed on every call.
		if (score == PatchRespTable.EMPTY_FLAG) {
			score = score(data.content);
			PatchRespTable.put(block.getParticleID(), data.getImageID(), score);
		}
		return score;
	}

	public void setParticleID(int particleID) {
		block.setParticleID(particleID);
	}

	public double getLam() {
		return lam;
	}

	public void setLam(double lam) {
		this.lam = lam;
	}

	public double getLz() {
		return lz;
	}

	public void setLz(double lz) {
		this.lz = lz;
	}

	@Override
	public String obj2String() {
		// Numbers are rounded to four decimals, so a save followed by load does not restore exact
		// values. For example, a 4-value centroid and a 2-entry table give 9 header fields, 4
		// centroid values, 1 size and 6 table values, 20 fields in all.
		StringBuilder line = new StringBuilder(String.format("%d,%.4f,%.4f,%d,%d,%d,%d,%d,%d",
				block.getParticleID(), lam, lz, block.getTop(), block.getLeft(), block.getCellSize(),
				block.getCellRows(), block.getCellCols(), block.getCenroid().length));
		for (double value : block.getCenroid()) {
			line.append(String.format(",%.4f", value));
		}
		double[] lams = getLams();
		double[] lzs = getLzs();
		double[] exps = getExps();
		line.append(String.format(",%d", lams.length));
		for (int i = 0; i < lams.length; i++) {
			line.append(String.format(",%.4f,%.4f,%.4f", lams[i], lzs[i], exps[i]));
		}
		return line.toString();
	}

	@Override
	public void load(String line) {
		StringTokenizer tokenizer = new StringTokenizer(line, ",");
		block.setParticleID(Integer.parseInt(tokenizer.nextToken()));
		lam = Double.parseDouble(tokenizer.nextToken());
		lz = Double.parseDouble(tokenizer.nextToken());
		block.setTop(Integer.parseInt(tokenizer.nextToken()));
		block.setLeft(Integer.parseInt(tokenizer.nextToken()));
		block.setCellSize(Integer.parseInt(tokenizer.nextToken()));
		block.setCellRows(Integer.parseInt(tokenizer.nextToken()));
		block.setCellCols(Integer.parseInt(tokenizer.nextToken()));
		// The counts read from the line decide how many tokens follow. StringTokenizer merges
		// consecutive commas, and a short line throws NoSuchElementException.
		double[] centroid = new double[Integer.parseInt(tokenizer.nextToken())];
		for (int i = 0; i < centroid.length; i++) {
			centroid[i] = Double.parseDouble(tokenizer.nextToken());
		}
		block.setCenroid(centroid);
		int tableSize = Integer.parseInt(tokenizer.nextToken());
		double[] lams = new double[tableSize];
		double[] lzs = new double[tableSize];
		double[] exps = new double[tableSize];
		for (int i = 0; i < tableSize; i++) {
			lams[i] = Double.parseDouble(tokenizer.nextToken());
			lzs[i] = Double.parseDouble(tokenizer.nextToken());
			exps[i] = Double.parseDouble(tokenizer.nextToken());
		}
		setLams(lams);
		setLzs(lzs);
		setExps(exps);
		setLamIntervals(tableSize);
	}
}
