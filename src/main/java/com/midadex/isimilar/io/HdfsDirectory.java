/*
 * Directory whose files live under one path of the Hadoop FileSystem that the configuration
 * selects; each file name is resolved relative to that path. The constructor creates the path if
 * it is missing and rejects one that is a plain file. The query and change methods swallow
 * IOException and report failure through their return values instead: false, -1 or an empty array.
 */
package com.midadex.isimilar.io;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**线程不安全*/
public class HdfsDirectory extends Directory {
	
	private Path dir;
	private FileSystem fs;
	
	public HdfsDirectory(Configuration conf, Path dir) throws IOException {
		this.fs = FileSystem.get(conf);
		this.dir = dir;
		if (!fs.exists(dir)) {
			fs.mkdirs(dir);
		} else if (!fs.getFileStatus(dir).isDir()) {
			throw new IllegalArgumentException(dir + " is a file");
		}
		return;
	}
	
	@Override
	public FSDataOutputStream createOutput(String fileName, boolean append) throws IOException {
		// Without append, create replaces any existing file.
		return append? fs.append(new Path(dir, fileName)) : fs.create(new Path(dir, fileName));
	}

	@Override
	public FSDataInputStream openInput(String fileName) throws IOException {
		return fs.open(new Path(dir, fileName));
	}

	@Override
	public boolean fileExist(String fileName) {
		try {
			return fs.exists(new Path(dir, fileName));
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public long fileLength(String fileName) {
		FileStatus status = null;
		try {
			status = fs.getFileStatus(new Path(dir, fileName));
		} catch (IOException e) {}
		// Gives -1 both for a missing file and for a lookup error.
		return status == null ? -1 : status.getLen();
	}

	@Override
	public boolean rename(String from, String to) {
		try {
			return fs.rename(new Path(dir, from), new Path(dir, to));
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public String[] listAllFiles() {
		FileStatus[] status = null;
		try {
			status = fs.listStatus(dir);
		} catch (IOException e) {}
		return status == null ? new String[0] : getFileNames(status);
	}
	
	/**
	 * Only the last path component is kept, so the names can be passed straight back to openInput;
	 * subdirectories are listed too.
	 */
	private String[] getFileNames(FileStatus[] status) {
		String[] names = new String[status.length];
		int i = 0;
		for (FileStatus fileStatus : status) {
			names[i++] = fileStatus.getPath().getName();
		}
		return names;
	}

	@Override
	public boolean deleteFile(String name) {
		try {
			// The delete is non-recursive, so a non-empty subdirectory is not removed.
			return fs.delete(new Path(dir, name), false);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Deletes the whole tree recursively and then recreates the empty path; a failure in either
	 * step is ignored.
	 */
	@Override
	public void clear() {
		try {
			fs.delete(dir, true);
			fs.mkdirs(dir);
		} catch (IOException e) {}
	}
}
