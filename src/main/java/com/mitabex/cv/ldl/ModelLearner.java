/*
 * Builds an appearance model from a set of training images. Each image is loaded as a gray
 * lattice, a color lattice, or a color lattice rescaled by MeanCompressor. For every block in the
 * shared HoGBlocks layout, each image gives one soft HoG vector. The vectors for a block are
 * clustered with Cluster.splitCluster, and each subcluster centroid becomes a BlockParticle
 * carrying the block's geometry and member count. Blocks must be generated before any learn call,
 * because learning walks blocks.getBlocks(). Particles from every block and every call pile up in
 * particleSet until saveModel writes them out.
 */
package com.mitabex.cv.ldl;

import com.mitabex.compression.MeanCompressor;
import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.cluster.Cluster;
import com.mitabex.cv.cluster.Point;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ModelLearner {
	/**
	 * Convergence threshold passed to splitCluster by both block-level learn overloads.
	 */
	double convergedDist = 0.002;
	
	int roiTop;
	int roiLeft;
	int roiBottom;
	int roiRight;
	/**
	 * Block layout shared by all learn methods; main fills it with genBlocks before learning.
	 */
	HoGBlocks blocks = new HoGBlocks();
	/**
	 * Collects particles across all blocks and all learn calls; nothing here clears it, so
	 * repeated calls append.
	 */
	BlockParticles particleSet = new BlockParticles();
	
	public void learn(ArrayList<String> fileNames, int particles) throws IOException{
		// All images are loaded before any block is processed, because every block needs a feature
		// vector from every image.
		short[][][] images = new short[fileNames.size()][][];
		for(int i = 0; i < fileNames.size(); i ++){
			MyImage image = new MyImage();
			image.loadFromFile(new File(fileNames.get(i)));
			images[i] = image.getGrayLattice();
		}
		
		ArrayList<HoGBlock> blockList = blocks.getBlocks();
		for(HoGBlock block : blockList){
			learn(block, images, particles);
		}
	}
	
	public void learnStrong(ArrayList<String> fileNames, int particles) throws IOException{
		short[][][][] images = new short[fileNames.size()][][][];
		for(int i = 0; i < fileNames.size(); i ++){
			MyImage image = new MyImage();
			image.loadFromFile(new File(fileNames.get(i)));
			images[i] = image.getColorLattice();
		}
		ArrayList<HoGBlock> blockList = blocks.getBlocks();
		for(HoGBlock block : blockList){
			learn(block, images, particles);
		}
	}
	
	public void learnStrong(ArrayList<String> fileNames, int particles, int scaledHeight, int scaledWidth) throws IOException{
		short[][][][] images = new short[fileNames.size()][][][];
		for(int i = 0; i < fileNames.size(); i ++){
			MyImage image = new MyImage();
			image.loadFromFile(new File(fileNames.get(i)));
			MeanCompressor comp = new MeanCompressor();
			// Each color lattice is resized to scaledHeight by scaledWidth before feature
			// extraction, so block coordinates must fit the scaled size, 150 by 150 in main.
			images[i] = comp.compress(image.getColorLattice(), scaledHeight, scaledWidth, false, false);
		}
		ArrayList<HoGBlock> blockList = blocks.getBlocks();
		for(HoGBlock block : blockList){
			learn(block, images, particles);
		}
	}
	
	/**
	 * Color-lattice counterpart of the gray overload below; apart from the image type, it differs
	 * only in passing a third argument, 100, to splitCluster.
	 */
	public void learn(HoGBlock block, short[][][][] images, int particles){
		int imageNum = images.length;
		// each cell contributes 36 feature values
		int dim = block.cellCols * block.cellRows * 36;
		Cluster cluster = new Cluster(dim);
		for(int i = 0; i < imageNum; i ++){
			double[] hog = HoGOperator.calSoftHoG( block.getTop(),  block.getLeft(),  block.getCellSize(),  block.getCellRows(),  block.getCellCols(), 9, 
					images[i]);
			
			// One point of length dim per image, so the block's cluster holds exactly imageNum
			// points before splitting.
			Point pt = new Point(dim, hog);
			cluster.addPoint(pt);
		}
		
		cluster.splitCluster(particles, convergedDist, 100);
		ArrayList<Cluster> subClusters = cluster.getSubClusters();
		for(int i = 0; i < subClusters.size(); i ++){
			Cluster subCluster = subClusters.get(i);
			BlockParticle particle = new BlockParticle();
			particle.blockID = block.blockID;
			Point pt = subCluster.calCentroid();
			particle.centroid = pt.getVector();
			// Number of training images in this subcluster; for example, 10 images split into two
			// groups might give sizes 6 and 4.
			particle.clusterSize = subCluster.getPoints().size();
			// Geometry is copied from the block so that each particle can be placed without
			// looking up its HoGBlock.
			particle.left = block.left;
			particle.top = block.top;
			particle.cellSize = block.cellSize;
			particle.cellRows = block.cellRows;
			particle.cellCols = block.cellCols;
			this.particleSet.addParticle(particle);
			System.out.println(pt);
		}
	}
	
	public void learn(HoGBlock block, short[][][] images, int particles){
		int imageNum = images.length;
		// each cell contributes 36 feature values
		int dim = block.cellCols * block.cellRows * 36;
		Cluster cluster = new Cluster(dim);
		for(int i = 0; i < imageNum; i ++){
			double[] hog = HoGOperator.calSoftHoG( block.getTop(),  block.getLeft(),  block.getCellSize(),  block.getCellRows(),  block.getCellCols(), 9, 
					images[i]);
			
			Point pt = new Point(dim, hog);
			cluster.addPoint(pt);
		}
		
		cluster.splitCluster(particles, convergedDist);
		ArrayList<Cluster> subClusters = cluster.getSubClusters();
		for(int i = 0; i < subClusters.size(); i ++){
			Cluster subCluster = subClusters.get(i);
			BlockParticle particle = new BlockParticle();
			particle.blockID = block.blockID;
			Point pt = subCluster.calCentroid();
			particle.centroid = pt.getVector();
			particle.clusterSize = subCluster.getPoints().size();
			particle.left = block.left;
			particle.top = block.top;
			particle.cellSize = block.cellSize;
			particle.cellRows = block.cellRows;
			particle.cellCols = block.cellCols;
			this.particleSet.addParticle(particle);
			System.out.println(pt);
		}
	}
	
	public void saveModel(String fileName) throws IOException{
		this.particleSet.saveToLocal(fileName);
	}
	
	public static void main(String[] args) throws IOException{
		String path = "/Users/sampleuser/101/face_normed_small";
		ArrayList<String> fileNames = new ArrayList<String>();
		DirVistor.listImgFiles(path, fileNames);
		ModelLearner learner = new ModelLearner();
		
		// The block list must exist before learnStrong, which only iterates the blocks already
		// generated.
		learner.blocks.genBlocks(20, 20, 130, 130, 8, 4, 4, 40);
		learner.blocks.print();
		// Asks for 2 subclusters per block from images scaled to 150 by 150.
		learner.learnStrong(fileNames, 2, 150, 150);
		
		learner.saveModel("/Users/sampleuser/101/face-model.data");
	}
}
