/*
 * Defines an abstract file store with Hadoop stream I/O. Subclasses supply opening, creating,
 * listing, renaming and deleting, and this class builds filtering and copying on top of them.
 * copyTo checks names through fileExist on both directories before it opens the source and creates
 * the target. copyDirectory repeats copyTo for each listed file.
 */
package com.midadex.isimilar.io;

import com.midadex.isimilar.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;

public abstract class Directory {
	public FSDataOutputStream createOutput(String fileName) throws IOException {
		return createOutput(fileName, false);
	}
	
	public abstract FSDataOutputStream createOutput(String fileName, boolean append) throws IOException;
	
	public abstract FSDataInputStream openInput(String fileName) throws IOException;
	
	public abstract boolean fileExist(String fileName);
	
	public abstract long fileLength(String fileName);
	
	public abstract boolean rename(String from, String to);
	
	public abstract String[] listAllFiles();
	
	/**
	 * A null or empty listing is returned unchanged, so the filter is only called when files
	 * exist, and it must be non-null then.
	 */
	public String[] listAllFiles(FileFilter filter) {
		String[] files = listAllFiles();
		if (files == null || files.length == 0)
			return files;
		ArrayList<String> results = new ArrayList<String>();
		for (String fileName : files) {
			if (filter.accept(fileName)) {
				results.add(fileName);
			}
		}
		return results.toArray(new String[results.size()]);
	}
	
	public abstract boolean deleteFile(String name);
	
	public abstract void clear();
	
	public boolean copyTo(String fileName, Directory distDir) {
		return copyTo(fileName, distDir, fileName);
	}
	
	public boolean copyTo(String fileName, Directory distDir, String distName) {
		// Refuses to overwrite: if the target name already exists, this returns false before
		// anything is opened.
		if (!fileExist(fileName) || distDir == null || distDir.fileExist(distName)) {
			return false;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = openInput(fileName);
			out = distDir.createOutput(distName);
			
			FileUtil.inputStreamToOutputStream(in, out);
		} catch (IOException e) {
			return false;
		}finally {
			if (in != null)
				try {in.close();
				} catch (IOException e) {}
			// A failed close of the output returns false from finally, overriding the true below;
			// a failed close of the input is ignored.
			if (out != null)
				try { out.close(); 
				} catch (IOException e) { return false; }
		}
		
		return true;
	}
	
	public static boolean copyDirectory(Directory src, Directory dist) {
		String[] files = src.listAllFiles();
		// A null or empty source counts as success.
		if (files == null || files.length == 0) {
			return true;
		}
		
		for (String file : files) {
			// Stops at the first failed copy, and files copied before it stay in dist.
			if (!src.copyTo(file, dist)) {
				return false;
			}
		}
		
		return true;
	}
	
	public static interface FileFilter {
		boolean accept(String fileName);
	
	}
	
}
