/*
 * Builds a random graph in which each node carries one PursuitableParticle, then runs a
 * GraphPartitioner on it, driven by a ParticleProbEstimator. Particles come from a saved file via
 * loadParticles, or from addInitialParticles, which estimates their parameters, numbers them and
 * saves them to the file main later loads. run builds the graph with degree 4 and prob 0.2 and
 * runs the partitioner for the given number of iterations. sampleDir must be set before run, as
 * main does.
 */
package com.mitabex.cv.graphpartion.particlemodel;

import com.mitabex.cv.fpursuit.particle.ParticlePursuiter;
import com.mitabex.cv.fpursuit.particle.PursuitableParticle;
import com.mitabex.cv.fpursuit.particle.PursuitableParticles;
import com.mitabex.cv.graphpartion.GraphNode;
import com.mitabex.cv.graphpartion.GraphPartitioner;
import com.mitabex.cv.graphpartion.SGraph;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public class ParticlesPartitioner
{
	ArrayList<PursuitableParticle> particles = new ArrayList<>();
	String sampleDir = null;
	String refDir = null;
	SGraph graph = null;

	public void loadParticles(String fileName) throws IOException
	{
		particles = PursuitableParticles.load(fileName);
	}

	/**
	 * if the particles data file is not constructed, construct it firstly
	 * 
	 * @param particleFileName
	 * @param sampleDir
	 * @param refDir
	 * @throws IOException
	 */
	public void addInitialParticles(final String particleFileName, final String sampleDir, final String refDir)
			throws IOException
	{
		final ParticlePursuiter pursuiter = new ParticlePursuiter();
		pursuiter.loadParticles(particleFileName);
		pursuiter.loadData(sampleDir, refDir);
		pursuiter.estimateParams();
		particles.addAll(pursuiter.getParticles());
		// IDs run over the whole list, so particles already present before this call are
		// renumbered too, starting at 0.
		int index = 0;
		for (final PursuitableParticle particle : particles)
			particle.setParticleID(index++);

		// save the parameters after estimateParams(...)
		PursuitableParticles.save(particles, "/Users/sampleuser/101/pparticles.data");
	}

	/**
	 * init a graph with the param specified
	 * 
	 * @param degree
	 * @param prob
	 * @throws IOException
	 */
	void initGraph(int degree, double prob) throws IOException
	{
		// arrayList gives index access for the random picks, while the HashSet is what the graph
		// holds.
		ArrayList<GraphNode> arrayList = new ArrayList<>();
		graph = new SGraph();
		HashSet<GraphNode> nodes = new HashSet<GraphNode>();
		for (final PursuitableParticle particle : particles)
		{
			GraphNode node = new GraphNode();
			node.setAttached(particle);
			nodes.add(node);
			arrayList.add(node);
		}
		graph.setNodes(nodes);

		/* random a graph */
		int nodeNum = nodes.size();
		// Makes nodeNum*degree random draws, skipping self-pairs; a repeated pair calls addNeibor
		// again. For 100 nodes and degree 4 that is 400 draws, so at most 400 distinct pairs.
		for (int i = 0; i < nodeNum * degree; i++)
		{
			// Math.random() lies in [0,1), so the index falls in 0..nodeNum-1; with no particles
			// nodeNum is 0 and the loop never runs.
			int srcIndex = (int) (Math.random() * nodeNum);
			int dstIndex = (int) (Math.random() * nodeNum);
			GraphNode nodeSrc = arrayList.get(srcIndex);
			GraphNode nodeDst = arrayList.get(dstIndex);
			if (srcIndex != dstIndex)
			{
				// Both directions are added, so each node appears in the other's neighbours.
				nodeSrc.addNeibor(nodeDst, prob);
				nodeDst.addNeibor(nodeSrc, prob);
			}
		}
	}

	public void run(int rounds) throws IOException
	{
		/* construct graph partitioner */
		ParticleProbEstimator prob = new ParticleProbEstimator();
		prob.loadData(sampleDir);
		GraphPartitioner partitioner = new GraphPartitioner(prob);

		/* initialize the graph */
		initGraph(4, 0.2);
		partitioner.setMaxIterations(rounds);
		// initGraph builds a new graph on every run, so repeated runs partition different random
		// graphs.
		partitioner.run(graph);
	}

	public static void main(String[] args) throws IOException
	{
		ParticlesPartitioner partitioner = new ParticlesPartitioner();
		partitioner.sampleDir = "/Users/sampleuser/101/mixed_normed_small";
		partitioner.refDir = "/Users/sampleuser/101/neg_normed";
		partitioner.loadParticles("/Users/sampleuser/101/pparticles.data");

		/* run algorithm */
		partitioner.run(10000);
	}
}
