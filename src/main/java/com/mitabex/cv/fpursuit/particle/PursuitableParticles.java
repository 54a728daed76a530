/*
 * Loads and saves lists of PursuitableParticle through FileUtility, one obj2String line per
 * particle. load builds each particle on a new empty BlockParticle and fills it by parsing its
 * line.
 */
package com.mitabex.cv.fpursuit.particle;

import com.mitabex.cv.utility.FileUtility;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;

/**
 * A file of pursuitable particles, a line each.
 */
public class PursuitableParticles {

	public static ArrayList<PursuitableParticle> load(String fileName) throws IOException {
		ArrayList<PursuitableParticle> particles = new ArrayList<PursuitableParticle>();
		for (String line : FileUtility.loadLines(new Configuration(), fileName)) {
			PursuitableParticle particle = new PursuitableParticle();
			particle.load(line);
			particles.add(particle);
		}
		return particles;
	}

	public static void save(ArrayList<PursuitableParticle> particles, String fileName) throws IOException {
		ArrayList<String> lines = new ArrayList<String>();
		for (PursuitableParticle particle : particles) {
			lines.add(particle.obj2String());
		}
		FileUtility.saveLinesToFile(new Configuration(), fileName, lines);
	}
}
