/*
 * Groups a directory tree of images into a given number of categories. loadImages walks the
 * directory and parses each jpg with ImParserGaborImpl, built from the dictionary file. Each
 * image's normalized word-frequency vector goes into one shared Cluster as a point. classify
 * splits that cluster, and printResults lists the image paths of each sub-cluster. Calls should
 * run in order: setImageDir, loadImages, classify, printResults.
 */
package com.mitabex.cv.classification;

import com.mitabex.cv.cluster.Cluster;
import com.mitabex.cv.cluster.Point;
import com.mitabex.cv.dict.VisDict;

import java.io.File;
import java.util.ArrayList;

/*
 * 分类器：输入某个目录，该目录下存放需要分类的图像，然后对其聚类。
 * 
 * 分类步骤：
 * 		1， 读取目录下的jpg图像，解析为ImRepresentation，
 * 			将其归一化向量置于ImReprePoint对象中，然后将点加入Cluster
 * 		2， 对Cluster进行分割
 */
public class Classifier {
	
	String imageDir;
	/**
	 * Sized once from VisDict.getSize() when the object is built, before any image is loaded.
	 */
	Cluster cluster=new Cluster(VisDict.getSize());
	String dictPathName=null;
	public Classifier(String dict)
	{
		dictPathName=dict;
	}
	public void setImageDir(String dir)
	{
		imageDir=dir;
	}
	public void loadImages()
	{
		ArrayList<String> files=new ArrayList<String>();
		enumerate(imageDir, files);
		
		System.out.println("begin to parse images....");
		ImParserGaborImpl parser=new ImParserGaborImpl(dictPathName);
		for(String file:files)
		{
			// The test matches ".jpg" anywhere in the path and is case-sensitive, so "a.jpg.txt"
			// passes and "A.JPG" is skipped.
			if(!file.contains(".jpg")) continue;
			
			ImRepresentation repre=parser.parseImage(file);
			
			int[] temp=repre.getVector();
			//for cluster, should be double value
			double[] pt=new double[temp.length];
			for(int i=0;i<temp.length;i++)
			{
				pt[i]=(double)temp[i];
			}
			
			// The point stores the normalized vector, whose entries sum to 1 when the image has
			// any words.
			ImReprePoint point=new ImReprePoint(repre.getNormalizedVector().length, repre.getNormalizedVector());
			
			// Keeping the path lets printResults map each clustered point back to its file.
			point.setPathName(file);
			
			cluster.addPoint(point);
		}
	}
	
	public void classify(int categories)
	{
		System.out.println("begin to classify");
		cluster.splitCluster(categories, 0.00001);
	}
	public void printResults()
	{
		ArrayList<Cluster> subClusters=cluster.getSubClusters();
		int clusterID=0;
		for(Cluster cluster:subClusters)
		{
			System.out.printf("\ncluster id:%d\n",clusterID++);
			ArrayList<Point> points=cluster.getPoints();
			for(Point pt:points)
			{
				System.out.println(((ImReprePoint)pt).getPathName());
			}
		}
	}
	/*
	 * 真的是列举所有文件，如果遇到子目录的话，把子目录下面的文件也列举出来
	 */
	public void enumerate(String dir, ArrayList<String> pathNames)
	{
		File root=new File(dir);
		
		// listFiles returns null when dir is not a readable directory, and the loop below then
		// throws NullPointerException.
		File[] filesOrDirs=root.listFiles();
		
		ArrayList<String> results=new ArrayList<String>();
		
		for(int i=0;i< filesOrDirs.length;i++)
		{
			
			if(filesOrDirs[i].isDirectory())
			{
				// Subdirectories recurse with their absolute path, so nested files get absolute
				// paths while top-level files keep dir as given.
				enumerate(filesOrDirs[i].getAbsolutePath(), pathNames);
				
				
			}
			else
			{
				results.add(filesOrDirs[i].getName());
				System.out.println(dir+"/"+filesOrDirs[i].getName());
				String pathName=dir+"/"+filesOrDirs[i].getName();
				pathNames.add(pathName);
			}
		}
	}
	
	public static void main(String[] args)
	{
		Classifier classifier=new Classifier("/Users/someuser/temp/images/dict.data");
		classifier.setImageDir("/Users/someuser/temp/images/classification");
		classifier.loadImages();
		classifier.classify(2);
		classifier.printResults();
	}
	
	

}
