/*
 * Holds an ordered list of BlockParticle records and round-trips them through comma-separated text
 * lines that FileUtility writes or reads under a Hadoop Configuration. toLines and linesToRecs
 * share one layout: eight integers, the last giving the centroid length, then that many centroid
 * values. correlation compares two stored particles by how much their pixel rectangles overlap.
 */
package com.mitabex.cv.ldl;

import com.mitabex.cv.utility.FileUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;

public class BlockParticles {
	ArrayList<BlockParticle> particles = new ArrayList<BlockParticle>();
	
	public void addParticle(BlockParticle particle){
		// Gives each particle the next free list position as its ID, so IDs from addParticle run
		// 0, 1, 2 in list order.
		particle.particleID = particles.size();
		particles.add(particle);
	}
	
	public void saceToHDFS(Configuration conf, String fileName) throws IOException{
		FileUtility.saveLinesToFile(conf, fileName, this.toLines());
	}
	
	public ArrayList<String> toLines(){
		ArrayList<String> lines = new ArrayList<String>();
		for(int i = 0; i < particles.size(); i++){
			BlockParticle particle = particles.get(i);
			String line = String.format("%d,%d,%d,%d,%d,%d,%d,%d", 
					particle.particleID,
					particle.top,
					particle.left,
					particle.cellSize,
					particle.cellRows,
					particle.cellCols,
					particle.clusterSize, 
					particle.centroid.length);
			for(int j = 0; j < particle.centroid.length; j++){
				// Locale.ROOT keeps a dot as the decimal separator so Double.parseDouble can read
				// it back; centroids reload rounded to four decimals.
				line += String.format(Locale.ROOT, ",%.4f", particle.centroid[j]);
			}
			lines.add(line);
		}
		return lines;
	}
	
	public void saveToLocal(String fileName) throws IOException{
		FileUtility.saveLinesToFile(
				new Configuration(), fileName, this.toLines());
	}
	
	/**
	 * Appends to the current list without clearing it and keeps the particleID read from each
	 * line. A line with too few tokens throws NoSuchElementException, and a non-numeric token
	 * throws NumberFormatException.
	 */
	public void linesToRecs(ArrayList<String> lines){
		for(int i = 0; i < lines.size(); i++){
			BlockParticle particle = new BlockParticle();
			String line = lines.get(i);
			StringTokenizer tokenizer = new StringTokenizer(line, ",");
			particle.particleID = Integer.parseInt(tokenizer.nextToken());
			particle.top = Integer.parseInt(tokenizer.nextToken());
			particle.left = Integer.parseInt(tokenizer.nextToken());
			particle.cellSize = Integer.parseInt(tokenizer.nextToken());
			particle.cellRows = Integer.parseInt(tokenizer.nextToken());
			particle.cellCols = Integer.parseInt(tokenizer.nextToken());
			particle.clusterSize = Integer.parseInt(tokenizer.nextToken());
			
			int dim = Integer.parseInt(tokenizer.nextToken());
			particle.centroid   = new double[dim];
			for(int j = 0; j < dim; j++){
				particle.centroid[j] = Double.parseDouble(tokenizer.nextToken());
			}
			particles.add(particle);
		}
	}
	
	public void loadFromLocal(String fileName) throws IOException{
		ArrayList<String> lines = FileUtility.loadLines(new Configuration(), fileName);
		this.linesToRecs(lines);
	}
	
	public void loadFromHDFS(Configuration conf, String fileName) throws IOException{
		ArrayList<String> lines = FileUtility.loadLines(
				conf != null ? conf : new Configuration(), fileName);
		this.linesToRecs(lines);
	}
	
	public int getParticleNum(){
		return particles.size();
	}
	
	public ArrayList<BlockParticle> getParticles(){
		// Returns the live list, so a caller's changes alter this collection.
		return this.particles;
	}
	
	/**
	 * Returns the intersection area of the two particles' rectangles as a fraction of particle2's
	 * area, so argument order matters. Bounds are inclusive. Example: particle1 at (0,0) and
	 * particle2 at (8,8), both with cellSize 8 and 2x2 cells, end at 15 and 23; they share 8 by 8
	 * = 64 pixels out of 256, giving 0.25.
	 */
	public double correlation(int pID1, int pID2){
		BlockParticle particle1 = particles.get(pID1);
		BlockParticle particle2 = particles.get(pID2);
		
		int top1 = particle1.top;
		int left1 = particle1.left;
		int bottom1 = particle1.top + particle1.cellSize * particle1.cellRows - 1;
		int right1 = left1 + particle1.cellSize * particle1.cellCols - 1;
		
		int top2 = particle2.top;
		int left2 = particle2.left;
		int bottom2 = particle2.top + particle2.cellSize * particle2.cellRows - 1;
		int right2 = left2 + particle2.cellSize * particle2.cellCols - 1;

		double overlap = 0;
		if(bottom1 <= top2 || right1 <= left2 || top1 >= bottom2 || left1 >= right2){
			overlap = 0;
		}
		else {
			int topOverlap = Math.max(top1, top2);
			int leftOverlap = Math.max(left1, left2);
			int rightOverlap = Math.min(right1, right2);
			int bottomOverlap = Math.min(bottom1, bottom2);
			overlap = (bottomOverlap - topOverlap + 1) * (rightOverlap - leftOverlap + 1);
		}
		// Dividing a double by particle2's area gives NaN or infinity if that area is zero.
		return overlap/(particle2.cellSize*particle2.cellSize*particle2.cellRows * particle2.cellCols);
	}
	
	public static void main(String args[]) throws IOException{
		BlockParticles particles = new BlockParticles();
		particles.loadFromLocal("/Users/sampleuser/ldlmodel40000-form.data");
		// Needs at least 100 loaded particles, or get throws IndexOutOfBoundsException.
		for(int i = 0; i < 100; i++){
			System.out.println(particles.correlation(0, i));
		}
	}
}
