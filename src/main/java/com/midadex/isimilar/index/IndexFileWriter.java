/*
 * Base for writers of index files named prefix_seqId. Subclasses write a file per flush and supply
 * the HFile writer and the value combiner. compact merges all files of the prefix into one that
 * keeps the largest sequence id, and the static helpers list files by prefix and find the smallest
 * id.
 */
package com.midadex.isimilar.index;

import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.file.HFile;
import com.midadex.isimilar.io.file.ValueCombiner;

import java.io.Closeable;
import java.io.IOException;

/**
 * The base class of all kinds of inverted index writer
 * 
 */
public abstract class IndexFileWriter implements Closeable {
	protected final Directory dir;
	protected final String filePrefix; // file name is the prefix with a '_' and sequence id suffix

	protected IndexFileWriter(Directory dir, String filePrefix) {
		this.dir = dir;
		this.filePrefix = filePrefix;
	}

	public String getFilePrefix() {
		return this.filePrefix;
	}

	public abstract void flush(int seqId) throws IOException;

	/**
	 * merge all the files with this prefix into one file named with the
	 * largest sequence id.
	 */
	public void compact() throws IOException {
		String[] dataFileNames = listFiles(dir, filePrefix);
		// Zero or one file is left as it is.
		if (dataFileNames.length <= 1) { // no need to compact
			return;
		}
		int maxSeqId = 0;
		for (String na : dataFileNames) {
			// The id is the text after the last '_', e.g. "color_12" gives 12; a suffix that is
			// not a number throws NumberFormatException.
			int seqId = Integer.parseInt(na.substring(na.lastIndexOf('_') + 1));
			if (seqId > maxSeqId) {
				maxSeqId = seqId;
			}
		}
		HFile.Reader[] readers = new HFile.Reader[dataFileNames.length];
		for (int i = 0; i < dataFileNames.length; i++) {
			// File info is loaded on each reader before the merge reads it.
			readers[i] = new HFile.Reader(dir, dataFileNames[i], null, false);
			readers[i].loadFileInfo();
		}
		ValueCombiner combiner = getValueCombiner();
		// The merge writes to prefix_2147483647, a name no input file uses, so it cannot overwrite
		// an input while they are still being read.
		HFile.merge(readers,
				createHFileWriter(getFileName(filePrefix, Integer.MAX_VALUE)),
				combiner);
		for (HFile.Reader reader : readers) {
			reader.close();
		}
		// Old files are deleted before the rename, which frees the name of the input that already
		// holds maxSeqId.
		for (String na : dataFileNames) { // delete old files
			dir.deleteFile(na);
		}
		dir.rename(getFileName(filePrefix, Integer.MAX_VALUE),
				getFileName(filePrefix, maxSeqId));
	}

	public static String getFileName(String filePrefix, int seqId) {
		return new StringBuilder().append(filePrefix).append('_').append(seqId)
				.toString();
	}

	protected abstract HFile.Writer createHFileWriter(String fileName)
			throws IOException;

	protected abstract ValueCombiner getValueCombiner();

	public static int getMinSeqId(Directory dir, String prefix) {
		String[] dataFileNames = IndexFileWriter.listFiles(dir, prefix);
		// With no matching files, Integer.MAX_VALUE is returned.
		int minSeqId = Integer.MAX_VALUE;
		for (String na : dataFileNames) {
			int seqId = Integer.parseInt(na.substring(na.lastIndexOf('_') + 1));
			if (seqId < minSeqId) {
				minSeqId = seqId;
			}
		}
		return minSeqId;
	}

	public static String[] listFiles(Directory dir, final String prefix) {
		return dir.listAllFiles(new Directory.FileFilter() {

			@Override
			public boolean accept(String name) {
				return name.startsWith(prefix);
			}
		});
	}
}
