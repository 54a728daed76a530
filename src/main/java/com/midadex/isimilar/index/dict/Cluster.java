/*
 * Holds a set of fixed-length vectors and splits it into sub-clusters with k-means. It has two
 * parallel paths. The plain methods keep Point objects in points. The methods ending in 2 keep
 * integer indices into the static allSamples array, which loadAllSamples(String,int) fills from a
 * comma-separated file. A split picks seeds that lie at least EXAMPLAR_MIN_DIST apart, assigns
 * each member to its nearest seed, recomputes the sub-cluster centroids, and repeats until they
 * settle. allSamples is shared by every instance and must be loaded before any ID-based method
 * runs.
 */
package com.midadex.isimilar.index.dict;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class Cluster {
	/**
	 * Length of every vector; sizes parsed arrays and centroid sums.
	 */
	int dim = 0;
	/**
	 * Member store for the non-2 methods, counted by getSize; independent of pointIDs.
	 */
	ArrayList<Point> points = new ArrayList<Point>();
	/**
	 * Indices into allSamples used by the methods ending in 2 and counted by getSize2.
	 */
	ArrayList<Integer> pointIDs = new ArrayList<Integer>();
	/**
	 * Shared by all instances; null until loadAllSamples(String,int) runs and again after
	 * clearAllSamples.
	 */
	static Point[] allSamples = null;
	/**
	 * Stays null until calCentroid or calCentroid2 runs; centroidToString turns null into an empty
	 * string.
	 */
	Point centroid = null;

	/**
	 * Entry i is the sub-cluster grown around seed i.
	 */
	ArrayList<Cluster> subClusters = new ArrayList<Cluster>();// split cluster
																// into
																// sub-clusters

	final static int MIN_CLUSTER_SIZE = 400;
	final static double EXAMPLAR_MIN_DIST = 50;// minimum distance between
												// examplars
	final static int MAX_ITERS = 30;// maximum iterations in kmeans

	/**
	 * Each line becomes one vector: comma-separated tokens are parsed as doubles into an array of
	 * length dim. A short line leaves trailing zeros, so "1.0,2.5" with dim 3 gives [1.0, 2.5,
	 * 0.0]. A line with more than dim tokens throws ArrayIndexOutOfBoundsException. A missing file
	 * returns early and leaves allSamples unchanged.
	 */
	public static void loadAllSamples(String fileName, int dim) {
		ArrayList<Point> points = new ArrayList<Point>();
		File file = new File(fileName);
		if (!file.exists()) {
			System.out.println("Cluster file does not exist:" + file);
			return;
		}
		try {
			FileInputStream inputStream = new FileInputStream(file);
			String line;
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream));
			while (true) {
				line = reader.readLine();
				if (line == null)
					break;

				double[] vector = new double[dim];

				Point pt = new Point(dim);

				StringTokenizer st = new StringTokenizer(line, ",", false);
				int index = 0;
				while (st.hasMoreElements()) {
					String coordinator = (String) st.nextElement();
					vector[index++] = Double.parseDouble(coordinator);
				}

				pt.setVector(vector);

				points.add(pt);

			}
			reader.close();
		} catch (IOException e) {

		}
		// Runs after the catch, so vectors read before an I/O error are kept; a vector's index
		// here is its zero-based line number, which is what pointIDs hold.
		allSamples = new Point[points.size()];
		for (int i = 0; i < points.size(); i++)
			allSamples[i] = points.get(i);
	}

	public ArrayList<Integer> getPointIDs() {
		return pointIDs;
	}

	/**
	 * Returns null instead of throwing when nothing is loaded or the ID is out of range.
	 */
	public static double[] getPointByID(int ID) {
		if (allSamples != null && ID >= 0 && allSamples.length > ID)
			return allSamples[ID].getVector();

		return null;
	}

	public static void clearAllSamples() {
		allSamples = null;
	}

	public Cluster(int dim) {
		this.dim = dim;
	}

	public int getSize() {
		return points.size();
	}

	public int getSize2() {
		return pointIDs.size();
	}

	public void addPointByID(int ID) {
		pointIDs.add(ID);
	}

	public void addPoint(Point pt) {
		points.add(pt);
	}

	public double[] getPoint2() {
		// Math.random is in [0,1), so the index falls in [0, size-1].
		int index = (int) Math.floor(Math.random() * pointIDs.size());
		return allSamples[pointIDs.get(index)].vector;
	}

	public double[] getPoint() {
		int index = (int) Math.floor(Math.random() * points.size());
		return points.get(index).getVector();
	}

	/**
	 * A split is needed only with at least MIN_CLUSTER_SIZE IDs and ten seeds that are mutually at
	 * least EXAMPLAR_MIN_DIST apart.
	 */
	public boolean needSplit2() {
		// determine the cluster size
		if (pointIDs.size() < MIN_CLUSTER_SIZE) {
			return false;
		}
		ArrayList<Point> points = selectRandomExamplars2(10, EXAMPLAR_MIN_DIST);
		if (points == null) {
			return false;
		}
		ArrayList<Point> seeds = selectRandomExamplars2(10, EXAMPLAR_MIN_DIST);

		if (seeds.size() < 10)
			return false;

		return true;

	}

	public boolean needSplit() {
		// determine the cluster size
		if (points.size() < MIN_CLUSTER_SIZE) {
			return false;
		}
		// Cannot be null here: the null case needs fewer than ten points, which the size check
		// already ruled out.
		ArrayList<Point> seeds = selectRandomExamplars(10, EXAMPLAR_MIN_DIST);

		if (seeds.size() < 10)
			return false;

		return true;

	}

	public ArrayList<Cluster> getSubClusters() {
		return subClusters;
	}

	/**
	 * Calling calCentroid2 also overwrites each sub-cluster's centroid field.
	 */
	ArrayList<Point> getSubClusterCentroids2() {
		ArrayList<Point> centroids = new ArrayList<Point>();
		for (Cluster cluster : subClusters) {
			centroids.add(cluster.calCentroid2());
		}
		return centroids;
	}

	ArrayList<Point> getSubClusterCentroids() {
		ArrayList<Point> centroids = new ArrayList<Point>();
		for (Cluster cluster : subClusters) {
			centroids.add(cluster.calCentroid());
		}
		return centroids;
	}

	public String centroidToString() {
		if (centroid == null)
			return "";
		return centroid.toString();
	}

	/**
	 * Needs this cluster's centroid computed first; uncomputed sub-cluster centroids print as
	 * empty.
	 */
	public String toString() {
		String strOutput = new String();

		strOutput += "The cluster center is:";

		strOutput += centroid.toString();

		for (int i = 0; i < subClusters.size(); i++) {
			strOutput += "\n";
			strOutput += "sub centroid:"
					+ subClusters.get(i).centroidToString();
		}

		return strOutput;
	}

	/**
	 * Takes the coordinate-wise mean over the referenced samples, so IDs for (1,2) and (3,6) give
	 * (2,4). An empty member list divides 0.0 by 0 and yields NaN coordinates.
	 */
	public Point calCentroid2() {
		double[] sum = new double[dim];

		for (Integer ptID : pointIDs) {
			for (int i = 0; i < dim; i++) {
				sum[i] += allSamples[ptID].getVector()[i];
			}
		}

		for (int i = 0; i < dim; i++)
			sum[i] = sum[i] / pointIDs.size();

		Point pt = new Point(dim, sum);
		centroid = pt;
		return centroid;
	}

	/**
	 * Same mean as calCentroid2 but over points; an empty cluster gives NaN coordinates.
	 */
	public Point calCentroid() {
		double[] sum = new double[dim];

		for (Point pt : points) {
			for (int i = 0; i < dim; i++) {
				sum[i] += pt.getVector()[i];
			}
		}

		for (int i = 0; i < dim; i++)
			sum[i] = sum[i] / points.size();

		Point pt = new Point(dim, sum);
		centroid = pt;
		return centroid;
	}

	/**
	 * Makes this cluster hold every loaded sample as IDs 0..length-1; allSamples must already be
	 * loaded.
	 */
	public void loadAllSamples() {
		for (int i = 0; i < allSamples.length; i++)
			pointIDs.add(i);
	}

	/**
	 * Appends to points without clearing them, then recomputes the centroid over everything held,
	 * so repeated calls accumulate. A missing file returns quietly; I/O errors propagate.
	 */
	public void loadCluster(String fileName) throws IOException {
		File file = new File(fileName);
		if (!file.exists()) {
			System.out.println("Cluster file does not exist:" + file);
			return;
		}
		try {
			FileInputStream inputStream = new FileInputStream(file);
			String line;
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream));
			while (true) {
				line = reader.readLine();
				if (line == null)
					break;

				double[] vector = new double[dim];

				Point pt = new Point(dim);

				StringTokenizer st = new StringTokenizer(line, ",", false);
				int index = 0;
				while (st.hasMoreElements()) {
					String coordinator = (String) st.nextElement();
					vector[index++] = Double.parseDouble(coordinator);
				}

				pt.setVector(vector);

				points.add(pt);

			}
			reader.close();
			this.calCentroid();
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * seeds to build the subclusters must distribute sparsely to cover the full
	 * input space
	 */
	public ArrayList<Point> selectRandomExamplars2(int subClusters,
			double minDist) {
		// Null means fewer members than requested seeds.
		if (subClusters > pointIDs.size()) {
			System.out
					.println("The cluster size cannot support the split operation");
			return null;
		}
		// make sure the min distance between selected examplars is larger than
		// minDist
		ArrayList<Point> centroids = new ArrayList<Point>();
		// Greedy and deterministic: starts with the first member, then scans in list order. Each
		// point is kept only if no kept seed is closer than minDist; a distance equal to minDist
		// is accepted. The scan stops once subClusters seeds exist.
		centroids.add(allSamples[pointIDs.get(0)]);
		for (int i = 1; i < pointIDs.size(); i++) {
			int ptID = pointIDs.get(i);
			Point pt = allSamples[ptID];
			boolean flag = true;
			for (Point selectedPt : centroids) {
				if (selectedPt.dist(pt) < minDist) {
					flag = false;
					break;
				}
			}
			if (flag)
				centroids.add(pt);

			if (centroids.size() == subClusters) {
				return centroids;
			}
		}

		// Reached only with fewer seeds than requested; the caller gets the shorter list.
		System.out.printf("\nneeded centroids:%d selected:%d cluster size:%d",
				subClusters, centroids.size(), pointIDs.size());

		return centroids;

	}

	/**
	 * Same greedy scan as selectRandomExamplars2 but over points, and a shortfall returns
	 * silently.
	 */
	public ArrayList<Point> selectRandomExamplars(int subClusters,
			double minDist) {
		if (subClusters > points.size()) {
			System.out
					.println("The cluster size cannot support the split operation");
			return null;
		}
		// make sure the min distance between selected examplars is larger than
		// minDist
		ArrayList<Point> centroids = new ArrayList<Point>();
		centroids.add(points.get(0));
		for (int i = 1; i < points.size(); i++) {
			Point pt = points.get(i);
			boolean flag = true;
			for (Point selectedPt : centroids) {
				if (selectedPt.dist(pt) < minDist) {
					flag = false;
					break;
				}
			}
			if (flag)
				centroids.add(pt);

			if (centroids.size() == subClusters) {
				return centroids;
			}
		}

		return centroids;

	}

	/**
	 * ID-based k-means. moveRate sets the stop rule: iteration ends when moved is at most
	 * getSize2() * moveRate. For example, 10,000 IDs with moveRate 0.01 stop once 100 or fewer
	 * change sub-cluster; 0.0 waits until none move or MAX_ITERS runs out.
	 */
	public void splitCluster2(int subClusters, double moveRate) {
		// split the cluster into subClusters sub-clusters

		long t1 = System.currentTimeMillis();
		// randomly select examplars
		ArrayList<Point> centroids = selectRandomExamplars2(subClusters,
				EXAMPLAR_MIN_DIST);
		if (centroids == null)
			return;

		long t2 = System.currentTimeMillis();

		for (int i = 0; i < subClusters; i++) {
			Cluster cluster = new Cluster(dim);
			this.subClusters.add(cluster);
		}
		int iters = 0;

		t1 = System.currentTimeMillis();
		// first round
		splitCluster2(centroids); // split current cluster to subClusters
									// clusters

		while (iters < MAX_ITERS) {
			// Recomputes centroids from the previous round's assignment; this also sets each
			// sub-cluster's centroid field.
			ArrayList<Point> centroidsNew = getSubClusterCentroids2();
			Cluster[] subClustersNew = new Cluster[subClusters];
			for (int i = 0; i < subClusters; i++)
				subClustersNew[i] = new Cluster(dim);

			int moved = 0;

			for (int i = 0; i < this.subClusters.size(); i++) {
				Cluster cluster = this.subClusters.get(i);
				for (Integer ptID : cluster.getPointIDs()) {
					// for each point, check whether it is closest to the
					// current cluster center
					Point pt = allSamples[ptID];

					// A point farther than 65535 from every centroid stays in sub-cluster 0.
					double distMin = 65535;
					int assignedCluster = 0;
					// find which cluster is currently closest
					for (int j = 0; j < centroidsNew.size(); j++) {
						double dist = pt.dist(centroidsNew.get(j));
						if (distMin > dist) {
							assignedCluster = j;
							distMin = dist;
						}
					}

					// move the point to the cluster which it is close to
					subClustersNew[assignedCluster].getPointIDs().add(ptID);
					// Counts a move when the nearest centroid's index differs from the sub-cluster
					// the ID was listed under.
					if (assignedCluster != i)
						moved++;
				}
			}

			// replace the current sub-clusters with the reassigned ones
			for (int i = 0; i < this.subClusters.size(); i++) {
				// The fresh clusters have null centroids; after the method returns,
				// getSubClusterCentroids2 must run before any centroid is read.
				this.subClusters.set(i, subClustersNew[i]);
			}

			System.out.println(moved);

			// checkIfConverged

			if (moved > this.getSize2() * moveRate) {
				centroids = getSubClusterCentroids2();
			} else
				break;

			iters++;
		}

		t2 = System.currentTimeMillis();

	}

	/**
	 * Point-based k-means that stops when every centroid moves no more than convergeDist, or after
	 * MAX_ITERS rounds.
	 */
	public void splitCluster(int subClusters, double convergeDist) {
		// split the cluster into subClusters sub-clusters

		long t1 = System.currentTimeMillis();
		// randomly select examplars
		ArrayList<Point> centroids = selectRandomExamplars(subClusters,
				EXAMPLAR_MIN_DIST);
		if (centroids == null)
			return;

		long t2 = System.currentTimeMillis();

		for (int i = 0; i < subClusters; i++) {
			Cluster cluster = new Cluster(dim);
			this.subClusters.add(cluster);
		}

		t1 = System.currentTimeMillis();

		for (int iters = 0; iters < MAX_ITERS; iters++) {

			// Appends to the sub-clusters, so they must be empty at the start of each round.
			splitCluster(centroids);

			// check convergence
			if (isConverged(centroids, getSubClusterCentroids(), convergeDist)) {
				break;
			}

			// clear the subclusters, and get new centroids
			centroids = getSubClusterCentroids();
			// Both the convergence break and the final round skip clearing, so the last assignment
			// stays in the sub-clusters.
			if (iters < MAX_ITERS - 1)
				clearSubClusters();
		}

		t2 = System.currentTimeMillis();

	}

	public void clearSubClusters2() {
		for (Cluster each : subClusters) {
			each.clearCluster2();
		}
	}

	public void clearSubClusters() {
		for (Cluster each : subClusters) {
			each.clearCluster();
		}
	}

	public void clearCluster2() {
		pointIDs.clear();
	}

	public void clearCluster() {
		points.clear();
	}

	/**
	 * Pairs centroids by index, so both lists must be in the same order; a gap exactly equal to
	 * convergeDist still counts as converged.
	 */
	boolean isConverged(ArrayList<Point> lastCentroids,
			ArrayList<Point> currentCentroids, double convergeDist) {
		for (int i = 0; i < lastCentroids.size(); i++) {
			Point pt1 = lastCentroids.get(i);
			Point pt2 = currentCentroids.get(i);
			if (pt1.dist(pt2) > convergeDist)
				return false;
		}
		return true;
	}

	/**
	 * Adds each ID to its nearest centroid's sub-cluster without clearing first; ties go to the
	 * lower index because the comparison is strict. subClusters needs at least centroids.size()
	 * entries. Centroids are recomputed afterwards.
	 */
	public void splitCluster2(ArrayList<Point> centroids) {
		// lookup the closest examplar for each point
		for (int ptID : pointIDs) {
			Point pt = allSamples[ptID];
			double minDist = Double.MAX_VALUE;
			int index = 0;
			// find out which cluster the point belongs
			for (int i = 0; i < centroids.size(); i++) {
				double dist = pt.dist(centroids.get(i));
				if (minDist > dist) {
					minDist = dist;
					index = i;
				}
			}

			// add the point to the cluster
			subClusters.get(index).addPointByID(ptID);

		}

		// update centroid
		for (Cluster cluster : subClusters) {
			cluster.calCentroid2();
		}

	}

	/**
	 * Point-based twin of splitCluster2(ArrayList): nearest-centroid assignment, then a centroid
	 * update.
	 */
	public void splitCluster(ArrayList<Point> centroids) {
		// lookup the closest examplar for each point
		for (Point pt : points) {
			double minDist = Double.MAX_VALUE;
			int index = 0;
			// find out which cluster the point belongs
			for (int i = 0; i < centroids.size(); i++) {
				double dist = pt.dist(centroids.get(i));
				if (minDist > dist) {
					minDist = dist;
					index = i;
				}
			}

			// add the point to the cluster
			subClusters.get(index).addPoint(pt);

		}

		// update centroid
		for (Cluster cluster : subClusters) {
			cluster.calCentroid();
		}

	}

	/**
	 * Writes points in the comma-separated layout loadCluster reads, rounded to four decimals; an
	 * existing file is deleted first.
	 */
	public void outputCluster(String fileName) {
		File file = new File(fileName);
		if (file.exists()) {
			file.delete();
		}
		try {
			FileOutputStream output = new FileOutputStream(file);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					output));
			for (int i = 0; i < points.size(); i++) {
				String line = new String();
				for (int j = 0; j < dim; j++) {
					line += String.format("%.4f", points.get(i).getVector()[j]);
					if (j != dim - 1)
						line += ",";
				}
				writer.write(line);
				writer.newLine();
			}
			writer.close();
		} catch (IOException e) {

		}
	}

	/**
	 * Demo: loads samples, splits them into 10 sub-clusters with moveRate 0, and prints their
	 * sizes. It then loops forever, checking one sub-cluster per keypress in turn.
	 */
	public static void main(String[] args) throws IOException {
		ArrayList<Point> points = new ArrayList<Point>();
		Cluster cluster = new Cluster(128);

		loadAllSamples("/Users/sampleuser/test.data", 128);
		cluster.loadAllSamples();
		cluster.splitCluster2(10, 0.00);
		ArrayList<Cluster> subClusters = cluster.getSubClusters();
		for (Cluster subCluster : subClusters) {
			System.out.printf("\ncluster size:%d", subCluster.getSize2());
		}

		ArrayList<Point> centroids = cluster.getSubClusterCentroids2();
		int round = 0;
		while (true) {
			Cluster temp = subClusters.get(round % 10);
			ArrayList<Integer> pointIDs = temp.getPointIDs();
			double error = 0;
			for (Integer id : pointIDs) {
				double[] pt = getPointByID(id);
				double distMin = 65535;
				int index = 0;
				for (int i = 0; i < centroids.size(); i++) {
					double dist = Point
							.L2Dist(centroids.get(i).getVector(), pt);
					if (dist < distMin) {
						distMin = dist;
						index = i;
					}
				}
				// Counts members whose nearest centroid belongs to another sub-cluster; 3 of 150
				// gives rate 0.02.
				if (round % 10 != index)
					error++;
				System.out.printf(
						"\npoints from cluster:%d, nearest to:%d dist:%.2f",
						round % 10, index, distMin);
			}
			if (pointIDs.size() != 0)
				System.out.printf("\nerrors:%.2f rate:%.2f", error, error
						/ pointIDs.size());
			round++;
			System.in.read();
		}

	}
}
