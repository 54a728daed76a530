/*
 * Groups fixed-length vectors into sub-clusters in a k-means style. loadCluster reads
 * comma-separated vectors into points and caches their mean in centroid. splitCluster takes
 * starting centroids from selectRandomExamplars, then repeats two steps: assign each point to its
 * nearest centroid, and recompute each sub-cluster's mean. It stops once no centroid moves more
 * than convergeDist, or after maxIters rounds in the bounded variant. outputCluster writes the
 * resulting sub-cluster centroids back out as comma-separated text.
 */
package com.mitabex.cv.cluster;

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

/*this class represents a cluster*/
public class Cluster {
	/**
	 * needSplit compares against this threshold: 999 points gives false and 1000 gives true.
	 */
	static final int MIN_CLUSTER_SIZE = 1000;
	/**
	 * Passed as the minDist argument of selectRandomExamplars, and main also uses it as the
	 * convergence distance.
	 */
	static final double MIN_DIST = 0.002;
	/**
	 * Length of every vector: loadCluster sizes each parsed array to it and calCentroid sums
	 * exactly this many coordinates.
	 */
	int dim = 0;
	ArrayList<Point> points;
	/**
	 * Stays null until calCentroid runs; centroidToString returns an empty string while it is
	 * null.
	 */
	Point centroid = null;
	/**
	 * Filled by splitCluster and reused across rounds, where only each sub-cluster's points are
	 * cleared.
	 */
	ArrayList<Cluster> subClusters;
	public Cluster(int dim){
		points = new ArrayList<Point>();
		subClusters = new ArrayList<Cluster>();
		this.dim = dim;
	}
	
	public void addPoint(Point pt){
		points.add(pt);
	}
	public ArrayList<Point> getPoints(){return points;}
	
	public double[] getPoint(){
		// Math.random lies in [0,1), so the floored product is an index from 0 to size-1; with 4
		// points, 0.99 gives 3.96 and then index 3. On an empty cluster, get throws
		// IndexOutOfBoundsException.
		int index = (int) (Math.floor (Math.random() * points.size()));
		return points.get(index).getVector();
		
	}
	public boolean needSplit(){
		if (points.size() < MIN_CLUSTER_SIZE){
			return false;
		}
		return true;
	}
	public ArrayList<Cluster> getSubClusters(){return subClusters;}
	/**
	 * Each call recomputes, and so overwrites, every sub-cluster's cached centroid instead of
	 * reading it.
	 */
	ArrayList<Point> getSubClusterCentroids(){
		ArrayList<Point> centroids = new ArrayList<Point>();
		for (Cluster cluster : subClusters){
			centroids.add(cluster.calCentroid());
		}
		return centroids;
	}
	public String centroidToString (){
		if (centroid == null){
			return "";
		}
		return centroid.toString();
	}
	@Override public String toString(){
		String strOutput = new String();
		strOutput += "The cluster center is:";
		strOutput +=  centroid.toString();
		for (int i = 0; i < subClusters.size(); i++){
			strOutput += "\n";
			strOutput += "sub centroid:" + subClusters.get(i).centroidToString(); 
		}
		return strOutput;
	}
	/**
	 * Per-coordinate mean: points (1,2) and (3,6) sum to (4,8) and divide by 2 to give (2,4). With
	 * no points the result is the zero vector of length dim. The result is also cached in
	 * centroid.
	 */
	public Point calCentroid(){
		double[] sum = new double [dim];
		 Point pt;
		if (points.size() != 0){
			for (Point ptr : points){
				for (int i = 0; i < dim; i++){
					sum[i] += ptr.getVector()[i];
				}
			}
			for (int i = 0; i < dim; i++){
				sum[i] /= points.size();
			}
		
		}
		pt = new Point(dim, sum);
		centroid = pt;
		return centroid;
		
	}
	public Point getCentroid(){return centroid;}
	
	/**
	 * Each line becomes one point of comma-separated numbers. A line with fewer than dim numbers
	 * leaves its trailing coordinates at 0, and one with more makes the array write throw. A
	 * missing file prints a message and leaves points unchanged.
	 */
	public void loadCluster(String fileName) throws IOException {
		File file = new File(fileName);// choose a file
		Point pt;
		String coordinator;
		String strLine;
		int index;
		if (!file.exists()) {// judge whether the file exist
			System.out.println("Cluster file does not exist:" + file);
			return;
		}
		try {
			FileInputStream inputStream = new FileInputStream(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream));// get the file stream
			
			while ((strLine = reader.readLine()) != null) {
				
				// A fresh array for each line keeps points from sharing storage.
				double[] vector = new double[dim];
				pt = new Point(dim);
				StringTokenizer st = new StringTokenizer(strLine, ",", false);
				index = 0;
				while (st.hasMoreElements()) {
					coordinator = (String) st.nextElement();
					vector[index++] = Double.parseDouble(coordinator);
				}
				pt.setVector(vector);
				points.add(pt);

			}
			reader.close();
			calCentroid();
			
		} catch (IOException e) {
			
		}
	}
	/**
	 * Returns the first subClusters points in list order, as the same Point objects. It returns
	 * null when more are requested than exist; for example, 3 points with 5 requested gives null.
	 */
	public ArrayList<Point> selectRandomExamplars (int subClusters, double minDist){
		if (subClusters > points.size()){
			System.out.println("The cluster size cannot support the split operation");
			return null;
		}
		int selected = 1;
		ArrayList<Point> centroids = new ArrayList<Point>();
		
		for (int i = 0; i < subClusters; i++){
			centroids.add(points.get(i));
		}
		
		return centroids;
		
		
	}
	/**
	 * Each round assigns points using the current centroids and compares them with the recomputed
	 * ones. Points are cleared only if another round will follow, so after the last allowed round
	 * the sub-clusters keep their final assignment.
	 */
	public void splitCluster(int subClusters, double convergeDist, int maxIters){
		int iters = 0;
	    ArrayList<Point> centroids = selectRandomExamplars(subClusters, MIN_DIST);
	    if (centroids == null){ return; }
		//initialize sub clusters
		for (int i = 0; i < subClusters; i++){
			Cluster cluster = new Cluster(dim);
			this.subClusters.add(cluster);
		}
		
		while (iters < maxIters){
			System.out.println("begin new round");
			++ iters;
			splitCluster(centroids);
			if (isConverged(centroids, getSubClusterCentroids(), convergeDist)){
				return;
			}else{
				centroids = getSubClusterCentroids();
				if (iters < maxIters)
					clearSubClusters();
			}
			
		}
		
		
	}
	public void splitCluster(int subClusters, double convergeDist){
		ArrayList<Point> centroids = selectRandomExamplars(subClusters, MIN_DIST);
		if (centroids == null){ return; }
		//initialize sub clusters
		for (int i = 0; i < subClusters; i++){
			Cluster cluster = new Cluster(dim);
			this.subClusters.add(cluster);
		}
		// No round limit: this loops until isConverged succeeds.
		while (true){
			splitCluster(centroids);
			if (isConverged(centroids, getSubClusterCentroids(), convergeDist)){
				return;
			}else{
				centroids = getSubClusterCentroids();
				clearSubClusters();
			}
		}
		
		
	}
	public void clearSubClusters(){
		for (Cluster each : subClusters){
			each.clearCluster();
		}
	}
	public void clearCluster(){
		points.clear();
	}
	/**
	 * Pairs centroids by index and fails on the first pair farther apart than convergeDist. A
	 * distance exactly equal to convergeDist still counts as converged.
	 */
	boolean isConverged(ArrayList<Point> lastCentroids, ArrayList<Point> currentCentroids, double convergeDist){
		for (int i = 0; i < lastCentroids.size(); i++){
			Point pt1 = lastCentroids.get(i), pt2 = currentCentroids.get(i);
			if (pt1.dist(pt2) > convergeDist){
				return false;
			}
		}
		return true;
	}
	/**
	 * One assignment pass: each point goes to the centroid with the smallest distance. Because the
	 * comparison is strict, a tie keeps the lower index. Afterwards every sub-cluster recomputes
	 * its mean, and one that received no points gets the zero vector.
	 */
	public void splitCluster(ArrayList<Point> centroids){
		for (Point pt : points){
			double minDist = Double.MAX_VALUE, dist;
			int index = 0;
			for (int i = 0; i < centroids.size(); i++){
				Point centroidPnt = centroids.get(i);
				dist = pt.dist(centroidPnt);
				if (minDist > dist){
					minDist = dist;
					index = i;
				}
			}
			subClusters.get(index).addPoint(pt);
		}
		for (Cluster cluster : subClusters){
			cluster.calCentroid();
		}
	}
	/**
	 * Deletes any existing file, then writes one line per sub-cluster centroid. Coordinates are
	 * formatted to four decimals and joined by commas with none at the end; (0.5, 1.25) becomes
	 * "0.5000,1.2500".
	 */
	public void outputCluster(String fileName){
		File file = new File(fileName);// choose a file
		String line;
		if (file.exists()){
			file.delete();
		}
		try {
			FileOutputStream output = new FileOutputStream(file);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output));
			ArrayList<Point> points = getSubClusterCentroids();
			for (int i = 0; i < points.size(); i++){
				line = new String();
				for (int j = 0; j < dim; j++){
					line += String.format("%.4f", points.get(i).getVector()[j]);
					if  (j != dim - 1){
						line += ",";
					}
				}
				writer.write(line);
				writer.newLine();
			}
			writer.close();
			
		}catch (IOException e){
			
		}
	}
	/**
	 * Clusters 128-dimensional vectors into 500 sub-clusters, then prints each sub-cluster's size
	 * and mean.
	 */
	public static void main (String args[]) throws IOException{
		ArrayList<Cluster> clusters = new ArrayList<Cluster>();
		ArrayList<Point> points = new ArrayList<Point>();
		Cluster cluster = new Cluster(128);
		cluster.loadCluster("/Users/sampleuser/Documents/images/sift_feature_out");
		cluster.splitCluster(500, MIN_DIST);
		clusters = cluster.getSubClusters();
		for (Cluster subCluster : clusters){
			System.out.println("new cluster:" + subCluster.getPoints().size());
			System.out.println(subCluster.calCentroid());
			points = subCluster.getPoints();
			for (Point point : points){
			}
		}
	}
}
