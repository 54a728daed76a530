/*
 * Builds a texture dictionary from Gabor filter energy: each image under the directory is filtered
 * and split into square patches, and each patch yields a 16-entry normalized orientation
 * histogram. All histograms go into one root cluster, which is split once into sub-clusters whose
 * centroids are written one per line to a fixed output file. Cluster sizes and each point's
 * distance to its centroid are printed to standard output.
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

public class GaborDictGenerator {
	String dirName = "/Users/sampleuser/Corel5K/allims/";
	int dictSize = 2000;    
	int scales = 1;
	int oris = 16;
	int patchSize = 24;
	ArrayList<double[]> hists = new ArrayList<>();
	
	public GaborDictGenerator()
	{		
	}
		
	public void build() throws IOException
	{
		ArrayList<String> fileNames = new ArrayList<>();
		DirVistor.listImgFiles(dirName, fileNames);
		
		HybridFeaExtractor extractor = new HybridFeaExtractor();		
		
		// The dimension scales*oris is 1*16 = 16, which matches the single scale and 16
		// orientations hard-coded in extractGaborFeas; these fields must stay equal to those
		// values.
		Cluster cluster = new Cluster(scales*oris);
		for(String fileName: fileNames)
		{
			MyImage image = new MyImage();
			image.loadFromFile(new File(fileName));
			
			ArrayList<PatchBasedFeature> gaborFeas = extractor.extractGaborFeas(image.getColorLattice(),patchSize);
			
			for(PatchBasedFeature fea: gaborFeas)
			{
				Point pt = new Point(scales*oris);
				pt.setVector(fea.hist);
				for(int j = 0; j< fea.hist.length; j++)
				{
				}
				
				cluster.addPoint(pt);
			}
			System.out.println(fileName);
		}
		
		cluster.splitCluster(dictSize, 0.015, 10);
		ArrayList<Cluster> subClusters = cluster.getSubClusters();
		File file = new File("/Users/sampleuser/Corel5K/gaborDict"+"5K-3.data");
		FileOutputStream output = new FileOutputStream(file);
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output));
		
		for(Cluster subCluster: subClusters)
		{
			System.out.println(subCluster.getPoints().size());
			ArrayList<Point> pts = subCluster.getPoints();
			Point centroid = subCluster.getCentroid();
			
			// Only the centroids are written to the file; the member points are just reported on
			// standard output.
			writer.write(centroid.toString()+"\n");
			System.out.println("--------------------------");
			double[][] avgPatch = new double[patchSize][patchSize];
			
			for(Point pt: pts)
			{				
				System.out.println(pt.dist(centroid));
				System.out.println();
			}
		}
		writer.close();
	}
	
	public static void main(String args[]) throws IOException
	{
		GaborDictGenerator gen = new GaborDictGenerator();
		gen.build();
	}

}
