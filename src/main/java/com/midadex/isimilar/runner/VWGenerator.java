/*
 * Builds a visual-word dictionary by canopy clustering of 128-component feature vectors. main
 * opens or creates a named metric space, reads up to a given number of features from a Hadoop
 * sequence file into points, runs doCanopy, and writes the canopies to a text file. doCanopy
 * relies on openSpace and loadPointsFromFeatFile having run first. The canopies list and the
 * contained set persist across calls, so a second doCanopy run keeps earlier canopies and marks.
 */
package com.midadex.isimilar.runner;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.feature.FeatureKey;
import com.midadex.isimilar.feature.FeatureType;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.feature.bridge.FeatBridge;
import com.midadex.isimilar.feature.bridge.SimpleRecord;
import com.midadex.isimilar.feature.bridge.SimpleRecordBridge;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.LocalFSDirectory;
import com.midadex.isimilar.io.SerializeUtil;
import com.midadex.isimilar.similarity.DistPoint;
import com.midadex.isimilar.similarity.MetricSpace;
import com.midadex.isimilar.similarity.VectorPoint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;

public class VWGenerator {
	int knnReturns = 100;
	int clusterSize = 50;
	double knnRange = 250;
	double mergeDist = 180;
	ArrayList<Canopy> canopies = new ArrayList<Canopy>();
	
	ArrayList<VectorPoint> points = new ArrayList<VectorPoint>();
	private MetricSpace space;
	
	/**
	 * Holds Arrays.hashCode of every vector already placed in a canopy, widened to long, so
	 * vectors with equal hash codes count as one point.
	 */
	HashSet<Long> contained = new HashSet<Long>();
	
	public VWGenerator(int knnReturns, double knnRange, int clusterSize, double mergeDist){
		this.knnRange = knnRange;
		this.knnReturns = knnReturns;
		this.clusterSize = clusterSize;
		this.mergeDist = mergeDist;
	}
	
	public void setParam(int returns, double range, double mergeDist){
		this.knnReturns = returns;
		this.knnRange = range;
		this.mergeDist = mergeDist;
	}
	
	/**
	 * If any step throws, the error is printed and space keeps its previous value, which is null
	 * on a fresh instance.
	 */
	public void openSpace(String name, String localDir){
		Config conf = new Config(false);
		try {
			conf.addConfigFile(new File("/home/cloudadmin/metricspace/sift.cfg"));
			Directory dir = LocalFSDirectory.open(new File(localDir));
			if (!MetricSpace.exist(name, dir)) {
				MetricSpace.create(name, dir, SimpleRecord.class, conf);
			}
			space = MetricSpace.open(name, dir, true);
		} catch (Exception e) {
			System.out.println("cannot open metric space");
			e.printStackTrace();
		} 

	}
	
	public void loadPointsFromFeatFile(String path, int count) throws IOException, Exception{
		FeatBridge br = new SimpleRecordBridge();
	    Configuration conf = new Configuration();
	    conf.set("hadoop.job.ugi", "cloudadmin,supergroup");
		conf.set("fs.default.name", "hdfs://hdfs-master.example:54321");
		FileSystem fs = FileSystem.get(conf);
	    SequenceFile.Reader reader = new SequenceFile.Reader(fs, new Path(path), conf);
	    FeatureKey key = new FeatureKey();
	    BytesWritable value = new BytesWritable();
	    int i = 0;
	    try {
	      // reader.next runs before the count check, so once count records are loaded one more
	      // record is still read and discarded; with count 0 one record is read and none kept.
	      while (reader.next(key, value) && i < count) {
	        int len = value.getLength();
	        byte[] data = value.getBytes();
	        Class<? extends ImFeature> klass = FeatureType
	            .valueOf(key.featType()).getFeatureClass();
	        ImFeature feat = SerializeUtil.readObjectFromByteArray(
	            klass, data, len);
	        VectorPoint pt = (VectorPoint)br.toPoint(key.imageId(), feat);
	        i++;
	        points.add(pt);
	        key = new FeatureKey();
	      }
	    }finally {
	        reader.close();
	      }
	    System.out.println(i);
	}
	
	/**
	 * Returns true at the first canopy whose absorbCheck accepts the point and false when there
	 * are no canopies.
	 */
	public boolean isAbsorbed(double[] point){
		for (int i = 0 ; i < canopies.size(); i++){
			if (canopies.get(i).absorbCheck(point)) return true;
		}
		return false;
	}
	
	/**
	 * Averages the first 128 components of the neighbours' vectors: components 2 and 4 give 3. An
	 * empty array yields NaN in every slot, since 0 is divided by 0.
	 */
	public double[] getCentroid(DistPoint[] pointsArray){
		double[] vec = new double[128];
		for (int i = 0; i < pointsArray.length; i++){
			double[] pt = ((VectorPoint)pointsArray[i].getPoint()).get();
			for (int j = 0; j < 128; j++){
				vec[j]+=pt[j];
			}
		}
		for (int j = 0; j < 128; j++){
			vec[j]/=pointsArray.length;
		}
		return vec;
	}
	
	void markPoints(DistPoint[] pts){
		for (int i = 0; i < pts.length; i++){
			contained.add((long)Arrays.hashCode(((VectorPoint)pts[i].getPoint()).get()));
		}
	}
	
	public int getCanopyNum(){
		return canopies.size();
	}
	
	/**
	 * Each point that is neither marked nor absorbed seeds a k-nearest-neighbour query for up to
	 * knnReturns points within knnRange. A canopy is made only when at least clusterSize points
	 * come back. With main's defaults of 10 and 3, a query returning 2 points makes nothing and
	 * leaves them unmarked, so they can still seed or join a later canopy.
	 */
	public void doCanopy(){
		for (int i = 0; i < points.size(); i++){
			// skip points already assigned to or absorbed by an existing canopy
			if (contained.contains((long)Arrays.hashCode(points.get(i).get()))) continue;
			VectorPoint pt = points.get(i);
			if (isAbsorbed(pt.get())) continue;
			DistPoint[] cannopyPoints = space.getKnn(pt, knnReturns, knnRange);
			if (cannopyPoints.length >= clusterSize){
				Canopy cp = new Canopy(mergeDist);
				// Marking the neighbours before the loop moves on means later iterations skip them
				// as seeds.
				markPoints(cannopyPoints);
				double[] centroid = getCentroid(cannopyPoints);
				cp.setCentroid(centroid);
				cp.setPoints(cannopyPoints.length);
				canopies.add(cp);
			}
		}
	}
	
	public void printCanopies(){
		for (int i =0; i < canopies.size(); i++){
			System.out.println(canopies.get(i));
		}
	}
	
	/**
	 * Writes one toString line per canopy, then a final "Canopy number:" line with no trailing
	 * newline. A write failure on one canopy is printed and the loop continues, and if the file
	 * cannot be opened nothing is written.
	 */
	public void saveCannopies(String fileName){
		FileOutputStream output;
		try {
			output = new FileOutputStream(new File(fileName));
			OutputStreamWriter writer = new OutputStreamWriter(output);
			for (int i = 0 ; i < canopies.size(); i++){
				try {
					writer.write(canopies.get(i).toString());
					writer.write("\n");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				writer.write("Canopy number:"+canopies.size());
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args){
		int knnReturns = 10;
		double knnRange = 300;
		int clusterSize = 3;
		double mergeDist = 200;
		String metricSpace = "/Users/devuser/space";
		String feaFile = "/iSimilar/feature/sift/1200000_";
		String clusterResult = "/Users/devuser/space/VWDict.txt";
		int points = 1000;
		// When any argument is given, all five are read in order, so fewer than five raise an
		// index exception. Only the space and result paths switch; feaFile stays the same.
		if (args.length > 0 ){
			knnReturns = Integer.parseInt(args[0]);
			knnRange = Double.parseDouble(args[1]);
			clusterSize = Integer.parseInt(args[2]);
			mergeDist = Double.parseDouble(args[3]);
			points = Integer.parseInt(args[4]);
			metricSpace ="/home/cloudadmin/metricspace";
			clusterResult = "/home/cloudadmin/VWDict.txt";
			System.out.println(knnReturns+" "+knnRange+" "+clusterSize+" "+mergeDist+" "+points+" "+metricSpace);
		}
		VWGenerator generator = new VWGenerator(knnReturns,knnRange,clusterSize,mergeDist);
		generator.openSpace("SIFT", metricSpace);
		try {
			generator.loadPointsFromFeatFile(feaFile,points);
		} catch (Exception e) {
			System.out.println("cannot load feature file");
			e.printStackTrace();
			return;
		}
		generator.doCanopy();
		generator.saveCannopies(clusterResult);
		System.out.println("cannopy number is"+generator.getCanopyNum());
	}
}
