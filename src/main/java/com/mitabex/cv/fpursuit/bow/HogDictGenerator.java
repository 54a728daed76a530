/*
 * Builds a HoG dictionary: each image under the directory is scanned into cell-aligned patches,
 * each patch gives a HoG vector, and all vectors are clustered together in one root cluster. After
 * a single split into sub-clusters, each centroid is written as a line of a fixed output file, and
 * cluster sizes and member distances are printed.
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

public class HogDictGenerator {
	String dirName = "/Users/sampleuser/Corel5K/allims/";
	int dictSize = 200;
	int cellSize = 8;
	int cellRows = 4;
	int cellCols = 4;
	int cellLen = 9;
	ArrayList<double[]> hists = new ArrayList<>();
	
	public HogDictGenerator()
	{		
	}
		
	public void build() throws IOException
	{
		ArrayList<String> fileNames = new ArrayList<>();
		DirVistor.listImgFiles(dirName, fileNames);
		
		HybridFeaExtractor extractor = new HybridFeaExtractor();
		
		// The dimension cellRows*cellCols*4*cellLen = 4*4*4*9 = 576 is used for the cluster and
		// for every point that each HoG vector is set on.
		Cluster cluster = new Cluster(cellRows*cellCols*4*cellLen);
		for(String fileName: fileNames)
		{
			MyImage image = new MyImage();
			image.loadFromFile(new File(fileName));
			
			// These cell settings pass straight through to the extractor, which places patches on
			// a grid that steps by cellSize pixels.
			ArrayList<PatchBasedFeature> hogFeas = extractor.extractHoGFeas(image.getColorLattice(),cellSize,cellRows,cellCols,cellLen);
			
			for(PatchBasedFeature fea: hogFeas)
			{
				Point pt = new Point(cellRows*cellCols*4*cellLen);
				pt.setVector(fea.hist);
				cluster.addPoint(pt);
			}
			System.out.println(fileName);
		}
		
		cluster.splitCluster(dictSize, 0.015, 10);
		ArrayList<Cluster> subClusters = cluster.getSubClusters();
		File file = new File("/Users/sampleuser/Corel5K/hogDict"+"4X4_2K.data");
		FileOutputStream output = new FileOutputStream(file);
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output));
		
		for(Cluster subCluster: subClusters)
		{
			System.out.println(subCluster.getPoints().size());
			ArrayList<Point> pts = subCluster.getPoints();
			Point centroid = subCluster.getCentroid();
			
			writer.write(centroid.toString()+"\n");
			System.out.println("--------------------------");
			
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
		HogDictGenerator gen = new HogDictGenerator();
		gen.build();
	}

}
