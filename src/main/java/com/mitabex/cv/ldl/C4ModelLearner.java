/*
 * Learns a particle model for C4 blocks. The learner loads every training image as a gray lattice,
 * then for each block in the generated block set it clusters that block's HoG vectors across all
 * images. Each sub-cluster centroid, with its size and the block bounds, is stored as a particle
 * in particleSet. Blocks must be generated before learn runs, and saveModel writes out what the
 * learn calls have gathered.
 */
package com.mitabex.cv.ldl;

import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.cluster.Cluster;
import com.mitabex.cv.cluster.Point;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * C4 ldl的模型训练
 *
 */
public class C4ModelLearner {
	/**
	 * Convergence threshold passed to Cluster.splitCluster.
	 */
	double convergedDist = 0.002;
	int roiTop;
	int roiLeft;
	int roiBottom;
	int roiRight;
	/**
	 * Bins per cell passed to HoGOperator.calBlockHoG.
	 */
	int cellHoGLen = 9;
	/**
	 * Stays empty until genBlocks is called on it, and learn then has no blocks to process.
	 */
	C4HoGBlocks blocks = new C4HoGBlocks();
	/**
	 * Collects the particles from every learn call and is never cleared, so repeated calls add to
	 * the same set.
	 */
	C4BlockParticles particleSet = new C4BlockParticles();
	public void learn(ArrayList<String> fileNames,int particles) throws IOException {
		// All images are held in memory at once, because each block's pass reads every image.
		short[][][] images = new short[fileNames.size()][][];
		for (int i = 0; i < fileNames.size(); i++) {
			MyImage image = new MyImage();
			image.loadFromFile(new File(fileNames.get(i)));
			images[i] = image.getGrayLattice();
		}
		ArrayList<C4HoGBlock> blockList = blocks.blocks;
		for (C4HoGBlock block : blockList) {
			learn(block, images,particles);
		}
	}
	/**
	 * Produces up to `particles` particles for one block, one per sub-cluster, so the number of
	 * images should be at least that count.
	 */
	public void learn(C4HoGBlock block,short[][][] images,int particles) {
		int imageNum = images.length;
		// The cluster and every point share this fixed dimension, regardless of the block's size.
		int dim = 36;
		Cluster cluster = new Cluster(dim);
		//生成点集合
		for (int i = 0; i < imageNum; i++) {
			double[] hog = HoGOperator.calBlockHoG(block.top, block.left,block.bottom,block.right, cellHoGLen,images[i]);
			Point pt = new Point(dim,hog);
			cluster.addPoint(pt);
		}
		//开始聚类
		cluster.splitCluster(particles,convergedDist);
		//计算粒子
		ArrayList<Cluster> subClusters = cluster.getSubClusters();
		for (int i = 0; i < subClusters.size(); i++) {
			Cluster subCluster = subClusters.get(i);
			C4BlockParticle particle = new C4BlockParticle();
			Point pt = subCluster.calCentroid();
			// The particle's centroid is the mean vector of the sub-cluster, and clusterSize
			// records how many images fell into it.
			particle.centroid = pt.getVector();
			particle.clusterSize = subCluster.getPoints().size();
			particle.left = block.left;
			particle.top = block.top;
			particle.bottom = block.bottom;
			particle.right = block.right;
			particleSet.addParticle(particle);
			System.out.println(pt);
		}
	}
	public void saveModel(String fileName) throws IOException {
		particleSet.saveToLocal(fileName);
	}
	public static void main(String[] args) throws IOException {
		String path = "/Users/alice/LST/train/pos_96X160";
		ArrayList<String> fileNames = new ArrayList<String>();
		DirVistor.listImgFiles(path, fileNames);;
		C4ModelLearner learner = new C4ModelLearner();
		// The learner reads blocks.blocks directly, so the blocks must exist before learn is
		// called.
		learner.blocks.genBlocks(16, 16, 144, 80, 12, 12, 40, 40,3000);
		
		learner.blocks.print();
		learner.learn(fileNames, 10);
		learner.saveModel("/Users/alice/c4ldlmodel30000.data");
	}
}
