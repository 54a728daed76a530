/*
 * Keeps an ordered list of C4BlockParticle records and round-trips them through comma-separated
 * lines via FileUtility. The layout follows BlockParticles: eight integers, then the centroid
 * values. Here the integers are explicit bottom and right bounds plus cellHoGLen, where
 * BlockParticles stores cell size and counts. Save methods render the list with toLines, and load
 * methods read lines and append them with linesToRecs.
 */
package com.mitabex.cv.ldl;

import com.mitabex.cv.utility.FileUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;

public class C4BlockParticles {
	ArrayList<C4BlockParticle> particles = new ArrayList<C4BlockParticle>();
	
	public void addParticle(C4BlockParticle particle){
		// IDs follow insertion order: the third particle added gets 2.
		particle.particleID = particles.size();
		particles.add(particle);
	}
	
	public void saceToHDFS(Configuration conf, String fileName) throws IOException{
		FileUtility.saveLinesToFile(conf, fileName, this.toLines());
	}
	
	public ArrayList<String> toLines(){
		ArrayList<String> lines = new ArrayList<String>();
		for(int i = 0; i < particles.size(); i++){
			C4BlockParticle particle = particles.get(i);
			// The field order here must match the parse order in linesToRecs.
			String line = String.format("%d,%d,%d,%d,%d,%d,%d,%d", 
					particle.particleID,
					particle.top,
					particle.left,
					particle.bottom,
					particle.right,
					particle.cellHoGLen,
					particle.clusterSize, 
					particle.centroid.length);
			for(int j = 0; j < particle.centroid.length; j++){
				// Locale.ROOT forces a dot separator that Double.parseDouble accepts; values
				// reload rounded to four decimals.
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
	 * Adds to any particles already held and keeps each line's stored ID, so loading twice
	 * duplicates records. Missing tokens throw NoSuchElementException, and bad numbers throw
	 * NumberFormatException.
	 */
	public void linesToRecs(ArrayList<String> lines){
		for(int i = 0; i < lines.size(); i++){
			C4BlockParticle particle = new C4BlockParticle();
			String line = lines.get(i);
			StringTokenizer tokenizer = new StringTokenizer(line, ",");
			particle.particleID = Integer.parseInt(tokenizer.nextToken());
			particle.top = Integer.parseInt(tokenizer.nextToken());
			particle.left = Integer.parseInt(tokenizer.nextToken());
			particle.bottom = Integer.parseInt(tokenizer.nextToken());
			particle.right = Integer.parseInt(tokenizer.nextToken());
			particle.cellHoGLen = Integer.parseInt(tokenizer.nextToken());
			particle.clusterSize = Integer.parseInt(tokenizer.nextToken());
			
			// The eighth field gives the centroid length, and so how many more tokens are read.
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

}
