/*
 * Builds a texture dictionary in two steps that genDict runs in order. First it walks a directory
 * tree and writes one comma-separated Gabor texture histogram per line, for each path containing
 * ".jpg", into a feature file. Then a Cluster built with 16 loads that same file, is split, and
 * its output is written as the dictionary. All intermediate and output paths are fixed.
 */
package com.mitabex.cv.dict;

import com.mitabex.cv.classification.ImParserGaborImpl;
import com.mitabex.cv.cluster.Cluster;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class DictBuilder {

	public void genDict(String dataFile) {
		// extract feature and output to a file
		this.generateFeatures(dataFile, "/Users/researcher/temp/images/feat.data");

		// cluster the features and output the dictionary
		Cluster cluster = new Cluster(16);
		try {
			// If loading fails, only the stack trace is printed, and splitting and output still
			// run on whatever the cluster holds.
			cluster.loadCluster("/Users/researcher/temp/images/feat.data");
		} catch (IOException e) {
			e.printStackTrace();
		}
		cluster.splitCluster(100, 0.01);
		cluster.outputCluster("/Users/researcher/temp/images/dict.data");
	}

	public void generateFeatures(String dir, String featOutput) {
		ArrayList<String> pathNames = new ArrayList<String>();
		enumerate(dir, pathNames);

		ImParserGaborImpl parser = new ImParserGaborImpl();
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(new File(featOutput));
			OutputStreamWriter writer = new OutputStreamWriter(output);

			for (String pathName : pathNames) {
				// The test uses contains rather than endsWith, so any path with ".jpg" anywhere in
				// it is parsed, and an upper-case ".JPG" is skipped.
				if (pathName.contains(".jpg")) {
					ArrayList<double[]> hists = parser.getTextureHists(pathName);
					for (double[] hist : hists) {
						String line = new String();
						for (int i = 0; i < hist.length; i++) {
							// Each value is formatted to four decimals, and the last is followed
							// by a newline instead of a comma. For example, {0.5, 0.25} gives
							// "0.5000,0.2500" followed by a newline.
							if (i < hist.length - 1) {
								line += String.format("%.4f,", hist[i]);
							} else {
								line += String.format("%.4f\n", hist[i]);
							}
						}
						writer.write(line);
					}
				}
			}

			// The writer is flushed before the underlying stream is closed, so its buffered
			// characters reach the file.
			writer.flush();
			output.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends the path of each regular file under dir to pathNames, depth-first, and prints each
	 * path. Subdirectories recurse with their absolute path, while file paths are built as dir +
	 * "/" + name. listFiles gives null when dir is not a readable directory, and the loop then
	 * throws NullPointerException.
	 */
	public void enumerate(String dir, ArrayList<String> pathNames) {
		File root = new File(dir);
		File[] filesOrDirs = root.listFiles();

		ArrayList<String> results = new ArrayList<String>();

		for (int i = 0; i < filesOrDirs.length; i++) {
			if (filesOrDirs[i].isDirectory()) {
				enumerate(filesOrDirs[i].getAbsolutePath(), pathNames);
			} else {
				results.add(filesOrDirs[i].getName());
				System.out.println(dir + "/" + filesOrDirs[i].getName());
				String pathName = dir + "/" + filesOrDirs[i].getName();
				pathNames.add(pathName);
			}
		}
	}

	public static void main(String[] args) {
		DictBuilder builder = new DictBuilder();
		builder.genDict("/Users/researcher/temp/images/classification");
	}

}
