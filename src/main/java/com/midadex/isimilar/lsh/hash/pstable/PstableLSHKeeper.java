/*
 * Computes p-stable LSH keys for double vectors of the configured length. The config is either a
 * loaded one or one drawn here with fresh Gaussian projections and uniform offsets. getHashResult
 * projects the vector once per hash and buckets it into tableNum arrays of keyDim ints.
 */
package com.midadex.isimilar.lsh.hash.pstable;

import java.util.Random;

/**
 * p-stable (欧氏距离) LSH：第 t 个表的第 k 个哈希为 floor((a·v / queryDist + b) / r)，
 * a 的分量服从标准正态分布，b 服从 [0, r) 上的均匀分布
 */
public class PstableLSHKeeper {
	private final LSHConfig config;

	public PstableLSHKeeper(LSHConfig config) {
		this.config = config;
	}

	/**
	 * 为给定参数抽取新的随机投影和偏移
	 */
	public PstableLSHKeeper(int dim, double r, int keyDim, int tableNum, double queryDist) {
		config = new LSHConfig();
		config.dimension = dim;
		config.r = r;
		config.keyDim = keyDim;
		config.tableNum = tableNum;
		config.queryDist = queryDist;
		config.projections = new float[tableNum][keyDim][dim];
		config.offsets = new float[tableNum][keyDim];
		// Unseeded, so each construction draws different projections; keys from two keepers match
		// only when they share one config.
		Random random = new Random();
		for (int t = 0; t < tableNum; t++) {
			for (int k = 0; k < keyDim; k++) {
				for (int d = 0; d < dim; d++) {
					config.projections[t][k][d] = (float) random.nextGaussian();
				}
				config.offsets[t][k] = (float) (random.nextDouble() * r);
			}
		}
	}

	public LSHConfig getConfig() {
		return config;
	}

	public PstableHashResult getHashResult(double[] v) {
		return getHashResult(v, 0, v.length);
	}

	/**
	 * @return 哈希结果，向量长度与配置的维数不符时为 null
	 */
	public PstableHashResult getHashResult(double[] v, int off, int len) {
		// Only the length is checked; off+len must still fit inside v.
		if (len != config.dimension) {
			return null;
		}
		int[][] keys = new int[config.tableNum][config.keyDim];
		for (int t = 0; t < config.tableNum; t++) {
			for (int k = 0; k < config.keyDim; k++) {
				float[] a = config.projections[t][k];
				double dot = 0;
				for (int d = 0; d < len; d++) {
					dot += a[d] * v[off + d];
				}
				// With dot 6, queryDist 2, offset 0.5 and r 1, the key is floor(3.5) = 3. floor
				// keeps negative values in their own bucket, so -0.5 gives -1 rather than 0.
				keys[t][k] = (int) Math.floor((dot / config.queryDist + config.offsets[t][k]) / config.r);
			}
		}
		return new PstableHashResult(keys);
	}
}
