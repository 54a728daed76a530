/*
 * Maps each supported block compression to the hbase algorithm of the same name, which
 * HFile.Writer passes on to hbase.
 */
package com.midadex.isimilar.io.file;

/**
 * HFile 数据块的压缩算法, 交给 hbase 的 Compression
 */
public final class Compression {

	public static enum Algorithm {
		LZO(org.apache.hadoop.hbase.io.hfile.Compression.Algorithm.LZO),
		GZ(org.apache.hadoop.hbase.io.hfile.Compression.Algorithm.GZ),
		NONE(org.apache.hadoop.hbase.io.hfile.Compression.Algorithm.NONE);

		/**
		 * Package-visible so HFile.Writer can hand it to the hbase writer.
		 */
		final org.apache.hadoop.hbase.io.hfile.Compression.Algorithm algorithm;

		private Algorithm(org.apache.hadoop.hbase.io.hfile.Compression.Algorithm algorithm) {
			this.algorithm = algorithm;
		}

		public String getName() {
			return algorithm.getName();
		}
	}
}
