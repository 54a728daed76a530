/*
 * Thin wrappers over the hbase sorted key-value file. Reader opens the named file from a Directory
 * and passes its stream and length to hbase, closing both on close. Writer takes this package's
 * KeyValue records, copies them into hbase KeyValues and closes the output only when it opened
 * that output itself. merge does a k-way merge of several readers into one writer, and sends keys
 * found in more than one reader through a ValueCombiner.
 */
package com.midadex.isimilar.io.file;

import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.kv.KeyValue;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.io.RawComparator;

/**
 * 按 key 排序的 Key-Value 文件, 格式即 hbase 的 HFile, 读写交给 hbase 的 HFile.<br>
 * key 按字节的字典序排列(BytesComparator), 也是 hbase 的默认顺序.
 */
public class HFile {

	public static class Reader implements Closeable {
		private final FSDataInputStream in;
		private final org.apache.hadoop.hbase.io.hfile.HFile.Reader reader;

		/**
		 * @param cache
		 *            null 表示不缓存数据块
		 */
		public Reader(Directory dir, String name, BlockCache cache, boolean inMemory) throws IOException {
			in = dir.openInput(name);
			// The file length comes from the directory, not from the stream.
			reader = new org.apache.hadoop.hbase.io.hfile.HFile.Reader(in, dir.fileLength(name), cache, inMemory);
		}

		public Map<byte[], byte[]> loadFileInfo() throws IOException {
			return reader.loadFileInfo();
		}

		public HFileScanner getScanner(boolean cacheBlocks, boolean pread) {
			return new HFileScanner(reader.getScanner(cacheBlocks, pread));
		}

		public RawComparator<byte[]> getComparator() {
			return reader.getComparator();
		}

		public byte[] getLastKey() {
			return reader.getLastKey();
		}

		public void close() throws IOException {
			// The hbase reader is closed before the stream it reads from.
			reader.close();
			in.close();
		}
	}

	/**
	 * comparator 不交给 hbase: 调用者的 key 都按字节序(BytesComparator), 即 hbase 的默认顺序
	 */
	public static class Writer extends org.apache.hadoop.hbase.io.hfile.HFile.Writer {
		private final FSDataOutputStream out; // 自己打开的文件, close 时关闭

		public Writer(Directory dir, String name, int blockSize, Compression.Algorithm compress,
				RawComparator<?> comparator) throws IOException {
			// The comparator argument is not used; closeOut true makes close shut the stream this
			// writer opened.
			this(dir.createOutput(name), blockSize, compress, true);
		}

		/**
		 * out 由调用者关闭
		 */
		public Writer(FSDataOutputStream out, int blockSize, Compression.Algorithm compress,
				RawComparator<?> comparator) throws IOException {
			this(out, blockSize, compress, false);
		}

		private Writer(FSDataOutputStream out, int blockSize, Compression.Algorithm compress, boolean closeOut)
				throws IOException {
			// A null compression is passed on as null, and the hbase comparator argument is always
			// null.
			super(out, blockSize, compress == null ? null : compress.algorithm, null);
			// out is kept only when this writer owns it, so close knows whether to close it.
			this.out = closeOut ? out : null;
		}

		/**
		 * key 必须大于前一个 key; value 可以为空
		 */
		public void append(KeyValue kv) throws IOException {
			append(kv.buffer(), kv.keyOffset(), kv.keyLength(), kv.buffer(), kv.valueOffset(), kv.valueLength());
		}

		public void append(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws IOException {
			// hbase 记住上一个 key 的数组, 所以拷贝一份
			KeyValue kv = new KeyValue(key, kOff, kLen, value, vOff, vLen);
			append(new org.apache.hadoop.hbase.KeyValue(kv.buffer(), kv.offset(), kv.length()));
		}

		@Override
		public void close() throws IOException {
			super.close();
			if (out != null)
				out.close();
		}
	}

	/**
	 * 归并多个有序的文件写入 writer, 并关闭 writer; 多个文件中都有的 key, 其 KeyValue 交给 combiner 合并
	 */
	public static void merge(Reader[] readers, Writer writer, ValueCombiner combiner) throws IOException {
		HFileScanner[] scanners = new HFileScanner[readers.length];
		KeyValue[] kvs = new KeyValue[readers.length];
		for (int i = 0; i < readers.length; i++) {
			scanners[i] = readers[i].getScanner(false, false);
			// An empty file leaves its slot null, so it never takes part in the merge.
			if (scanners[i].seekTo())
				kvs[i] = scanners[i].getKeyValue();
		}
		List<KeyValue> same = new ArrayList<KeyValue>(readers.length);
		int[] hits = new int[readers.length];
		while (true) {
			KeyValue min = null;
			for (KeyValue kv : kvs) {
				// Picks the smallest current key across the readers; null slots belong to
				// exhausted readers.
				if (kv != null && (min == null || KeyValue.RAW_KEY_COMPARATOR.compare(kv, min) < 0))
					min = kv;
			}
			// Ends once every reader is exhausted.
			if (min == null)
				break;
			same.clear();
			int n = 0;
			for (int i = 0; i < kvs.length; i++) {
				// Collects every reader positioned on the same key, and hits records their indexes
				// in reader order.
				if (kvs[i] != null && KeyValue.RAW_KEY_COMPARATOR.compare(kvs[i], min) == 0) {
					same.add(kvs[i]);
					hits[n++] = i;
				}
			}
			// A key held by one file is written as it is. Otherwise the combiner gets all copies:
			// key k in readers 0 and 2 gives same = [kv0, kv2] and one combined record.
			writer.append(n == 1 ? min : combiner.combine(same));
			for (int j = 0; j < n; j++) {
				int i = hits[j];
				// Only the readers that supplied this key advance, so each key is written once.
				kvs[i] = scanners[i].next() ? scanners[i].getKeyValue() : null;
			}
		}
		writer.close();
	}
}
