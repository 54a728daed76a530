package com.midadex.isimilar.lsh.hash.pstable;

import java.util.Arrays;

/**
 * 一个向量的 p-stable LSH 哈希结果：每个哈希表一个 key 数组
 */
public class PstableHashResult {
	private final int[][] keys;

	PstableHashResult(int[][] keys) {
		this.keys = keys;
	}

	/**
	 * @return 每个哈希表的 key，keys()[i] 为第 i 个表的 keyDim 个哈希值
	 */
	public int[][] keys() {
		return keys;
	}

	/**
	 * @return 有一个哈希表的 key 完全相同时为 true
	 */
	public boolean isCollided(PstableHashResult other) {
		for (int i = 0; i < keys.length && i < other.keys.length; i++) {
			if (Arrays.equals(keys[i], other.keys[i])) {
				return true;
			}
		}
		return false;
	}
}
