/*
 * Collects file paths either from the local disk, descending into subdirectories, or from a single
 * level of the Hadoop FileSystem named by the Configuration. The image variants keep only names
 * ending in .jpg, .jpeg or .png, ignoring case. Local entries are sorted within each directory.
 * Hadoop paths are sorted as full path strings. listImFiles calls listAllFiles, then filters the
 * result and can slice it.
 */
package com.mitabex.cv.utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * 列出目录下的文件（本地文件系统或Hadoop文件系统），按文件名排序
 */
public class DirVistor {

	static boolean isImage(String name){
		String lower = name.toLowerCase();
		return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
	}

	/**
	 * 列出本地目录（含子目录）下的图像文件，加入 dir + "/" + 文件名
	 */
	public static void listImgFiles(String dir, ArrayList<String> pathNames){
		File[] filesOrDirs = new File(dir).listFiles();
		// listFiles returns null when dir is not a readable directory, and in that case nothing is
		// added.
		if (filesOrDirs == null)
			return;
		Arrays.sort(filesOrDirs);
		for (int i = 0; i < filesOrDirs.length; i++) {
			if (filesOrDirs[i].isDirectory()) {
				// Subdirectories are expanded where they sort, so their images sit among the
				// parent's entries. Deeper paths are built from the absolute path, while the top
				// level keeps dir as it was given.
				listImgFiles(filesOrDirs[i].getAbsolutePath(), pathNames);
			} else if (isImage(filesOrDirs[i].getName())) {
				pathNames.add(dir + "/" + filesOrDirs[i].getName());
			}
		}
	}

	/**
	 * 列出Hadoop文件系统中一个目录下的所有文件
	 */
	public static void listAllFiles(Configuration conf, String dirName, ArrayList<String> files) throws IOException{
		FileSystem fs = FileSystem.get(conf);
		FileStatus[] fileStatusArray = fs.listStatus(new Path(dirName));
		if (fileStatusArray == null)
			return;
		ArrayList<String> found = new ArrayList<String>();
		for (int i = 0; i < fileStatusArray.length; i++) {
			// Directories are skipped here, not descended into.
			if (!fileStatusArray[i].isDir()) {
				found.add(fileStatusArray[i].getPath().toString());
			}
		}
		Collections.sort(found);
		files.addAll(found);
	}

	/**
	 * 列出Hadoop文件系统中一个目录下的图像文件
	 */
	public static ArrayList<String> listImFiles(Configuration conf, String dirName) throws IOException{
		ArrayList<String> files = new ArrayList<String>();
		listAllFiles(conf, dirName, files);
		ArrayList<String> images = new ArrayList<String>();
		for (String file : files) {
			if (isImage(file))
				images.add(file);
		}
		return images;
	}

	/**
	 * 图像文件中的第start个起，至多max个
	 */
	public static ArrayList<String> listImFiles(Configuration conf, String dirName, int start, int max) throws IOException{
		ArrayList<String> images = listImFiles(conf, dirName);
		// Both bounds are clamped to the list size. With 5 images, start 3 and max 10 gives
		// indexes 3 and 4, and start 7 gives an empty list.
		int from = Math.min(start, images.size());
		int to = Math.min(start + max, images.size());
		return new ArrayList<String>(images.subList(from, to));
	}
}
