/*
 * Builds a color dictionary: every image under a directory is cut into square patches, each patch
 * becomes a normalized RGB histogram, all histograms are clustered together, and each resulting
 * cluster centroid is written as one line of a text file. The three-argument build overwrites the
 * directory, output path and size fields and then runs the plain build, so these fields are
 * defaults that persist between calls. Progress, cluster sizes and point-to-centroid distances are
 * printed to standard output.
 */
package com.mitabex.cv.fpursuit.bow;

import com.mitabex.cv.cluster.Cluster;
import com.mitabex.cv.cluster.Point;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.MyImage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class ColorDictGenerator {
	String dirName = "/Users/sampleuser/Corel5K/allims/";
	int dictSize = 1000;// dictionary size
	/**
	 * Each channel is split into 5 bins, so every histogram has 5*5*5 = 125 entries; the cluster
	 * and point dimension below must match this product.
	 */
	int rbins = 5, gbins = 5, bbins = 5;// divide RGB space into rbins*gbins*bbins bins
	int patchSize = 30;// patch size

	String dictName = "/Users/sampleuser/Corel5K/colorDict30X30_1K.data";
	ArrayList<double[]> hists = new ArrayList<>();

	public ColorDictGenerator() {
	}

	public void build(String imgDir, String dictName, int dictSize) throws IOException {
		this.dirName = imgDir;
		this.dictName = dictName;
		this.dictSize = dictSize;
		build();
	}

	public void build() throws IOException {
		ArrayList<String> fileNames = new ArrayList<>();
		DirVistor.listImgFiles(dirName, fileNames);

		HybridFeaExtractor extractor = new HybridFeaExtractor();

		// One root cluster collects every patch histogram from all images before any splitting
		// happens.
		Cluster cluster = new Cluster(rbins * gbins * bbins);
		for (String fileName : fileNames) {
			MyImage image = new MyImage();
			image.loadFromFile(new File(fileName));
			ArrayList<PatchBasedFeature> colorFeas = extractor.extractColorFeas(image.getColorLattice(), patchSize,
					rbins, gbins, bbins);

			for (PatchBasedFeature fea : colorFeas) {
				Point pt = new Point(rbins * gbins * bbins);
				pt.setVector(fea.hist);
				cluster.addPoint(pt);
			}
			System.out.println(fileName);
		}

		// The split runs once, after all points are added, and the centroids of the resulting
		// sub-clusters become the dictionary entries.
		cluster.splitCluster(dictSize, 0.015, 10);
		ArrayList<Cluster> subClusters = cluster.getSubClusters();
		File file = new File(dictName);
		FileOutputStream output = new FileOutputStream(file);
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output));

		for (Cluster subCluster : subClusters) {
			System.out.println(subCluster.getPoints().size());
			ArrayList<Point> pts = subCluster.getPoints();
			Point centroid = subCluster.getCentroid();

			writer.write(centroid.toString() + "\n");
			System.out.println("--------------------------");
			double[][] avgPatch = new double[patchSize][patchSize];

			for (Point pt : pts) {
				System.out.println(pt.dist(centroid));
				System.out.println();
			}
		}
		writer.close();
	}

	public static void main(String args[]) throws IOException {
		ColorDictGenerator gen = new ColorDictGenerator();
		gen.build();
	}

}
