package com.midadex.isimilar.io.file;

import com.midadex.isimilar.io.kv.KeyValue;

import java.io.IOException;

/**
 * HFile 的扫描器, 交给 hbase 的 HFileScanner
 */
public class HFileScanner {
	private final org.apache.hadoop.hbase.io.hfile.HFileScanner scanner;

	HFileScanner(org.apache.hadoop.hbase.io.hfile.HFileScanner scanner) {
		this.scanner = scanner;
	}

	/**
	 * 定位到第一个key
	 * 
	 * @return false if the file is empty
	 */
	public boolean seekTo() throws IOException {
		return scanner.seekTo();
	}

	public int seekTo(byte[] key) throws IOException {
		return scanner.seekTo(key);
	}

	/**
	 * @return 0: 精确定位到key<br>
	 *         1: 没有找到key, 定位到key之前的那个key, 即在下一个key之前<br>
	 *         -1: key 在第一个key之前
	 */
	public int seekTo(byte[] key, int offset, int length) throws IOException {
		return scanner.seekTo(key, offset, length);
	}

	/**
	 * @return false at the end of the file
	 */
	public boolean next() throws IOException {
		return scanner.next();
	}

	/**
	 * @return 当前的键/值, 是数据块上的视图; 未定位时为 null
	 */
	public KeyValue getKeyValue() {
		org.apache.hadoop.hbase.KeyValue kv = scanner.getKeyValue();
		// 两者的布局相同: |key len|value len|key data|value data|
		return kv == null ? null : new KeyValue(kv.getBuffer(), kv.getOffset());
	}
}
