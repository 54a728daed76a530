/*
 * Base for index readers: the constructor opens one HFileStoreKV for each file in the directory
 * whose name starts with the given prefix, and close closes them all.
 */
package com.midadex.isimilar.index;

import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.kv.HFileStoreKV;
import com.midadex.isimilar.io.kv.SortedKV;

import java.io.Closeable;
import java.io.IOException;

/**
 * The base class of all kinds index file readers.
 * 
 */
public abstract class IndexFileReader implements Closeable {

	protected SortedKV[] stores;
	protected final String filePrefix;
	protected final Directory dir;

	public IndexFileReader(Directory dir, String filePrefix)
			throws IOException {
		this.filePrefix = filePrefix;
		this.dir = dir;
		String[] fileNames = dir.listAllFiles(new Directory.FileFilter() {

			@Override
			public boolean accept(String fileName) {
				// A plain startsWith test, so prefix "a" also picks up a file such as "ab_3".
				return fileName.startsWith(IndexFileReader.this.filePrefix);
			}
		});
		stores = new SortedKV[fileNames.length];
		for (int i = 0; i < stores.length; i++) {
			stores[i] = new HFileStoreKV(this.dir, fileNames[i]);
		}
	}

	@Override
	public void close() throws IOException {
		for (SortedKV store : stores) {
			store.close();
		}
		// After close, stores is null, so a second close throws NullPointerException.
		stores = null;
	}
}
