/*
 * Groups positive image samples by their HoG vectors, using one DCluster model per group to
 * reassign samples. loadSamples lists image files from positive and negative directories into the
 * shared static name lists and stores one soft HoG vector per file in the static sample arrays;
 * this must run before either initCluster. initCluster starts either with one cluster per positive
 * sample or with clusterNum sub-clusters split from all positives. Each iterate trains every
 * cluster, moves each sample to the cluster that scores it highest, and then drops clusters left
 * empty. print and print2 list each cluster's file names with counts.
 */
package com.mitabex.cv.graphpartion;

import com.mitabex.compression.MeanCompressor;
import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.cluster.Cluster;
import com.mitabex.cv.cluster.Point;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class DClusterDriver
{
	/**
	 * The sample arrays and name lists are static, so every instance shares them, and each
	 * loadSamples call appends to the name lists.
	 */
	static double negSamples[][]=null;
	static double posSamples[][]=null;
	static ArrayList<String> negSampleNames=new ArrayList<String>();
	static ArrayList<String> posSampleNames=new ArrayList<String>();
	/**
	 * Each DCluster holds positive-sample indices, which are positions in posSamples and
	 * posSampleNames.
	 */
	ArrayList<DCluster> clusters=new ArrayList<DCluster>();
	/**
	 * Each image goes through MeanCompressor.compress with 82, 82 before HoG. The single-directory
	 * overload skips that step and uses other HoG arguments.
	 */
	public void loadSamples(String[] posDirNames,String[]negDirNames) throws IOException
	{
		for(int i=0;i<posDirNames.length;i++)
		{
			ArrayList<String> temp=new ArrayList<String>();
			DirVistor.listImgFiles(posDirNames[i], temp);
			posSampleNames.addAll(temp);
			
		}
		for(int i=0;i<negDirNames.length;i++)
		{
			ArrayList<String> temp=new ArrayList<String>();
			DirVistor.listImgFiles(negDirNames[i], temp);
			negSampleNames.addAll(temp);
		}
		// The arrays are sized only after all names are gathered, so row i of posSamples belongs
		// to posSampleNames entry i, which print relies on.
		posSamples=new double [posSampleNames.size()][];
		negSamples=new double[negSampleNames.size()][];
		for (int i=0;i<posSampleNames.size();i++)
		{
			String fileName=this.posSampleNames.get(i);
			MyImage image=new MyImage();
			image.loadFromFile(new File(fileName));
			short[][][] im=image.getColorLattice();
			MeanCompressor comp=new MeanCompressor();
			short [][][] im2=comp.compress(im, 82, 82, false, false);
			double[] hog=HoGOperator.calSoftHoG(9, 9, 8, 8, 8, 9, im2);			
			this.posSamples[i]=hog;
			
		}
		
		for (int i=0;i<this.negSampleNames.size();i++)
		{
			String fileName=this.negSampleNames.get(i);
			MyImage image=new MyImage();
			image.loadFromFile(new File(fileName));
			short[][][] im=image.getColorLattice();
			MeanCompressor comp=new MeanCompressor();
			short [][][] im2=comp.compress(im, 82, 82, false, false);
			double[] hog=HoGOperator.calSoftHoG(9, 9, 8, 8, 8, 9, im2);
			this.negSamples[i]=hog;
		}
	}
	public void loadSamples(String posDirName,String negDirName) throws IOException
	{
		
		DirVistor.listImgFiles(posDirName, this.posSampleNames);
		DirVistor.listImgFiles(negDirName, this.negSampleNames);
		posSamples=new double [this.posSampleNames.size()][];
		negSamples=new double[this.negSampleNames.size()][];
		for (int i=0;i<this.posSampleNames.size();i++)
		{
			String fileName=this.posSampleNames.get(i);
			MyImage image=new MyImage();
			image.loadFromFile(new File(fileName));
			short[][][] im=image.getColorLattice();
			double[] hog=HoGOperator.calSoftHoG(9, 9, 8, 6, 22, 9, im);			
			this.posSamples[i]=hog;
			
		}
		
		for (int i=0;i<this.negSampleNames.size();i++)
		{
			String fileName=this.negSampleNames.get(i);
			MyImage image=new MyImage();
			image.loadFromFile(new File(fileName));
			short[][][] im=image.getColorLattice();
			double[] hog=HoGOperator.calSoftHoG(9, 9, 8, 6, 22, 9, im);
			this.negSamples[i]=hog;
		}
	}
	
	/**
	 * Uses the split-based start, then runs a fixed number of reassignment rounds.
	 */
	public void run(int clusterNum,int iterations)
	{
		this.initCluster(clusterNum);
		for (int i=0;i<iterations;i++)
			iterate();
	}
	public void initCluster()
	{//initially every sample is treated as one cluster
		for (int i=0;i<posSamples.length;i++)
		{
			DCluster cluster=new DCluster();
			// Sample i is the row posSamples[i].
			cluster.addSample(i);
			clusters.add(cluster);
		}
	}
	public void initCluster(int clusterNum)
	{
		// Needs at least one loaded positive sample to read the vector length.
		int dim=posSamples[0].length;
		Cluster cluster=new Cluster(dim);//initially, all samples belongs to one cluster
		for (int i=0;i<posSamples.length;i++)
		{
			Point pt=new Point(dim);
			pt.setVector(posSamples[i]);
			cluster.addPoint(pt);
			
		}
		cluster.splitCluster(clusterNum, 0.0001);
		ArrayList<Cluster> subClusters=cluster.getSubClusters();
		for (Cluster subCluster:subClusters)
		{
			ArrayList<Point> pts=subCluster.getPoints();
			DCluster dcluster=new DCluster();
			for (Point pt:pts)
			{
				double[] vec=pt.getVector();
				for (int i=0;i<posSamples.length;i++)
				{
					// The arrays are compared by reference, so a sample index is added only when
					// the point returns the very array taken from posSamples; a copy with equal
					// values would not match.
					if (vec==posSamples[i])
						dcluster.addSample(i);
				}
			}
			clusters.add(dcluster);
			
		}
		
	}
	public void print()
	{
		for (int i=0;i<this.clusters.size();i++)
		{
			DCluster cluster=this.clusters.get(i);
			int count1=0;
			
			int count2=0;
			int count3=0;
			// A file name is tested against each keyword separately, so one sample can add to
			// several counts.
			for (Integer samp:cluster.posSamples)
			{
				String fileName=this.posSampleNames.get(samp);
				if (fileName.contains("cow"))
					count1++;
				if (fileName.contains("aeroplane"))
					count2++;
				if (fileName.contains("cat"))
				count3++;
				System.out.println(posSampleNames.get(samp));
			}
			System.out.printf("in cluster %d, cow:%d,plane:%d,cat:%d\n", i,count1,count2,count3);
		}
	}
	public void print2()
	{
		for (int i = 0; i < this.clusters.size(); i++) {
			DCluster cluster = this.clusters.get(i);
			int count1 = 0;
			int count2 = 0;
			for (Integer samp : cluster.posSamples) {
				String fileName = this.posSampleNames.get(samp);
				// The name is cut to what follows a fixed 29-character prefix, minus its last 4
				// characters. A leading 'f' drops two more characters before parsing, so "f_1234"
				// yields 1234, which counts toward count1 since it is at least 1000.
				String temp = fileName.substring(29);// cropped/cat
				temp = temp.substring(0, temp.length() - 4);
				
				String num = null;
				if (temp.charAt(0) == 'f')
					num = temp.substring(2);// fli
				else
					num = temp;// ins
				if (Integer.parseInt(num) >= 1000)
					count1++;
				else
					count2++;
				System.out.println(posSampleNames.get(samp));
			}
			
			System.out.printf("\nin cluster %d, plane:%d,car:%d", i,count1,count2);
		}
	}
		
	public void iterate()
	{	
		
		// All clusters are trained before any sample moves, so every score in this pass comes from
		// models fitted to the previous membership.
		for (int i=0;i<this.clusters.size();i++)
		{
			DCluster cluster=clusters.get(i);
			cluster.train();
			
		}
		for (int i=0;i<this.clusters.size();i++)
		{
			DCluster cluster=clusters.get(i);
			// The iterator's remove lets a sample leave the cluster being walked. Only a strictly
			// higher score moves it, so ties keep it where it is.
			for (Iterator<Integer> it=cluster.posSamples.iterator();it.hasNext();)
			{
				int sample=it.next();
				double maxValue=cluster.predictValue(sample);
				int bestCluster=i;
				for (int j=0;j<clusters.size();j++)
				{
					if(i==j)
						continue;
					DCluster cluster2=clusters.get(j);
					double value=cluster2.predictValue(sample);					
					if(value>maxValue)
					{
						maxValue=value;
						bestCluster=j;
					}
				}
				if(bestCluster!=i)
				{
					it.remove();
					// A sample moved to a cluster with a later index will be checked again when
					// that cluster is walked.
					clusters.get(bestCluster).addSample(sample);
				}
				
			}
		}
		// Empty clusters are dropped only after all moves, so cluster indices stay fixed during
		// reassignment.
		for (Iterator<DCluster> it=clusters.iterator();it.hasNext();)
		{
			DCluster cluster=it.next();
			{
				if(cluster.posSamples.size()==0)
					it.remove();
				
			}
		}
		
	}
	public static void main(String[] args) throws IOException
	{
		// Loads one positive and one negative directory, starts with one cluster per sample, and
		// prints after each of five rounds.
		DClusterDriver driver=new DClusterDriver();
		String []samples=new String[1];
		samples[0]=new String("/Users/someuser/VOC/cropped/cat");
		samples[0]=new String("/home/cloudadmin/projects/detection/VOC/cropped/cat");
		String[] background=new String[1];
		background[0]=new String("/Users/someuser/VOC/neg_s");
		background[0]=new String("/home/cloudadmin/projects/detection/VOC/neg_s");
		driver.loadSamples(samples, background);
		driver.initCluster();
		driver.print();
		System.out.println("after using model");
		for (int i=0;i<5;i++)
		{
			System.out.printf("\nround:%d",i);
			driver.iterate();
			driver.print();
		}
	}
}
