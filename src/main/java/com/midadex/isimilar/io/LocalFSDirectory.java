/*
 * Directory over a local folder, with one shared instance per File handed out by open. Reads and
 * writes go through a RawLocalFileSystem so they return Hadoop streams. Existence, length,
 * listing, delete and rename use java.io.File directly.
 */
package com.midadex.isimilar.io;

import com.midadex.isimilar.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;

public class LocalFSDirectory extends Directory {

	/**
	 * Keys compare as File paths, so two spellings of the same folder, such as relative and
	 * absolute, get separate instances.
	 */
	private final static Map<File, LocalFSDirectory> CURR_DIRS = new  WeakHashMap<File, LocalFSDirectory>();	

	/**
	 * Synchronized so that two threads opening the same File get one instance.
	 */
	public static synchronized  LocalFSDirectory open(File localDir) throws IOException {
		LocalFSDirectory dir = CURR_DIRS.get(localDir);
		if (dir == null) {
			dir = new LocalFSDirectory(localDir);
			CURR_DIRS.put(localDir, dir);
		}
		return dir;
	}
	
	private final File localDir;
	private final FileSystem fs;
	
	/**
	 * Creates the folder if it is absent and throws IOException if the path is a file.
	 */
	private LocalFSDirectory(File localDir) throws IOException {
		this.localDir = localDir;
		
		if (!localDir.exists()) {
			localDir.mkdirs();
		} else if(!localDir.isDirectory()) {
			throw new IOException(localDir + " is not a dir");
		}
		
		fs = new RawLocalFileSystem();
		fs.initialize(localDir.toURI(), new Configuration());
	}
	
	public File getLoaclDir() {
		return localDir;
	}
	
	@Override
	public FSDataOutputStream createOutput(String fileName, boolean append) throws IOException{
		Path f = new Path(new File(localDir, fileName).getAbsolutePath());
		if (append) {
			return fs.append(f);
		} 
		return fs.create(f);
	}

	@Override
	public boolean deleteFile(String name) {
		File file = new File(localDir, name);
		if (file.exists()) {
			// A missing file returns false without a delete attempt.
			return file.delete();
		} 
		return false;
	}

	@Override
	public boolean fileExist(String fileName) {
		return new File(localDir, fileName).exists();
	}

	@Override
	public long fileLength(String fileName) {
		// A missing file gives 0 here, not -1.
		return new File(localDir, fileName).length();
	}

	@Override
	public String[] listAllFiles() {
		// Returns null if the folder cannot be read, and includes subdirectories.
		return localDir.list();
	}

	@Override
	public FSDataInputStream openInput(String fileName) throws IOException{
		return fs.open(new Path(localDir.getAbsolutePath(), fileName));
	}
	
	@Override
	public void clear() {
		// mkdirs afterwards makes sure the folder exists again, empty.
		FileUtil.clearDir(localDir);
		localDir.mkdirs();
	}
	
	@Override
	public boolean rename(String from, String to) {
		return new File(localDir, from).renameTo(new File(localDir, to));
	}

	@Override
	public String toString() {
		return String.format("local dir [%s]", localDir.getAbsoluteFile());
	}
	

}
