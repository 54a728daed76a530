/*
 * Scores a partition of feature-node graphs against loaded sample images, and can undo that
 * scoring. loadData fills samData. estimateConfigProb backs up each node particle's lam and lz,
 * then assigns every sample to the graph whose nodes give it the highest average gain. It then
 * refits lam and lz per node from the assigned images and sums each sample's best per-graph gain.
 * accept later either restores the backed-up parameters or copies status B's probability to status
 * A, and in both cases drops the backups.
 */
package com.mitabex.cv.graphpartion.particlemodel;

import com.mitabex.cv.fpursuit.FeatureMap;
import com.mitabex.cv.fpursuit.Param;
import com.mitabex.cv.fpursuit.particle.PursuitableParticle;
import com.mitabex.cv.fpursuit.patch.PatchMap;
import com.mitabex.cv.graphpartion.GraphNode;
import com.mitabex.cv.graphpartion.MoveParam;
import com.mitabex.cv.graphpartion.ProbEstimator;
import com.mitabex.cv.graphpartion.SGraph;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ParticleProbEstimator extends ProbEstimator
{
	/**
	 * Sample images in load order; each one's image ID equals its position here.
	 */
	ArrayList<PatchMap> samData = new ArrayList<>();
	/**
	 * Parameter backups keyed by the graph list they were taken from; lookup uses the list's
	 * equals and hashCode, so restoring needs a list equal to the one given to estimateConfigProb.
	 */
	HashMap<ArrayList<SGraph>, ParamSet> paramConfig = new HashMap<>();

	public void loadData(final String dirName) throws IOException
	{
		ArrayList<String> sampleFileNames = new ArrayList<String>();
		DirVistor.listImgFiles(dirName, sampleFileNames);
		int index = 0;
		for (final String fileName : sampleFileNames)
		{
			final MyImage image = new MyImage();
			image.loadFromFile(new File(fileName));
			PatchMap matrix = new PatchMap();
			matrix.content = image.getColorLattice();
			matrix.setImageID(index);
			index++;
			samData.add(matrix);
		}
	}

	/**
	 * estimate the probability that a graph could contain an image
	 * 
	 * @param graph
	 * @param image
	 * @return
	 */
	private double estimateProb(SGraph graph, PatchMap image)
	{
		double probRatio = 0;
		for (final GraphNode node : graph.getNodes())
		{
			PursuitableParticle particle = (PursuitableParticle) node.getAttached();
			// A node's gain is lam times its particle's score minus lz; nodes with gains 2.0 and
			// -1.0 average to 0.5 below, and a graph with no nodes yields 0.
			double gain = particle.score(image) * particle.getLam() - particle.getLz();
			probRatio += gain;
		}
		if (graph.getNodes().size() != 0)
			probRatio /= graph.getNodes().size();

		return probRatio;
	}

	/**
	 * assign the specified image to the graph with the max probability
	 * 
	 * @param graphs
	 * @param image
	 */
	private void assignImage(ArrayList<SGraph> graphs, PatchMap image)
	{
		double maxProb = -65535;
		SGraph selected = null;
		for (final SGraph graph : graphs)
		{
			// Empty graphs are skipped so they never receive images.
			if (graph.getNodes().size() == 0)
				continue;
			double prob = estimateProb(graph, image);
			if (prob > maxProb)
			{
				maxProb = prob;
				selected = graph;
			}
		}
		selected.addAttachedObj(image);
	}

	/**
	 * find out the max probability among the graphs
	 * 
	 * @param graphs
	 * @param image
	 * @return
	 */
	private double estimateProb(ArrayList<SGraph> graphs, PatchMap image)
	{
		double maxProb = -65535;
		for (final SGraph graph : graphs)
		{
			double prob = estimateProb(graph, image);
			if (prob > maxProb)
				maxProb = prob;
		}
		return maxProb;
	}

	private void paramEstimate(SGraph graph)
	{
		// With no assigned images there is nothing to average, so this graph's node parameters
		// keep their current values.
		if (graph.getAttachedObjs().size() == 0)
			return;
		for (final GraphNode node : graph.getNodes())
		{
			double sum = 0;
			PursuitableParticle pparticle = (PursuitableParticle) node.getAttached();
			for (final FeatureMap map : graph.getAttachedObjs())
			{
				PatchMap image = (PatchMap) map;
				sum += pparticle.score(image);
			}
			// Mean score of this node's particle over the images assigned to its graph; the
			// particle turns it into new lam and lz.
			double avg = sum / graph.getAttachedObjs().size();
			Param param = pparticle.estimate(avg);
			pparticle.setLam(param.getLam());
			pparticle.setLz(param.getLz());

			System.out.printf("\ngain for the node:%.4f", param.getLam() * avg - param.getLz());
		}
	}

	private void backupParamConfig(ArrayList<SGraph> graphs)
	{
		ParamSet params = new ParamSet();
		for (final SGraph graph : graphs)
		{
			for (final GraphNode node : graph.getNodes())
				params.backup(node);
		}
		paramConfig.put(graphs, params);
	}

	@Override
	public double estimateConfigProb(ArrayList<SGraph> graphs)
	{
		/**
		 * estimate the param of each graph
		 */
		double totalProb = 0;
		// The backup must precede paramEstimate, which overwrites lam and lz, because accept
		// restores from it on rejection.
		backupParamConfig(graphs);
		for (final SGraph graph : graphs)
		{
			graph.clearAttachedObjs();
		}
		for (PatchMap image : samData)
		{
			assignImage(graphs, image);
		}
		for (final SGraph graph : graphs)
		{
			System.out.printf("\nassigned images:%d,graph size:%d", graph.getAttachedObjs().size(), graph.getNodes().size());
			paramEstimate(graph);
		}

		/**
		 * estimate the prob of config by summation
		 */
		for (PatchMap image : samData)
		{
			// Adds each sample's best average gain among all graphs, computed with the refitted
			// parameters.
			totalProb += estimateProb(graphs, image);
		}

		return totalProb;
	}

	private void restoreParams(ArrayList<SGraph> graphs)
	{
		ParamSet params = paramConfig.get(graphs);
		for (final SGraph graph : graphs)
		{
			for (final GraphNode node : graph.getNodes())
				params.restore(node);
		}
	}

	/**
	 * On rejection the graphs of status B get their pre-estimate lam and lz back; on acceptance
	 * status B's probability becomes status A's. The backup map is emptied either way, so a backup
	 * can only be restored by the next accept.
	 */
	@Override
	public void accept(MoveParam param, boolean accepted)
	{
		/* reject, restore the lam and lz of each particle */
		if (!accepted)
			restoreParams(param.getStatusB());
		else
			/* set the prob of statusA */
			setStatusAProb(getStatusBProb());

		/* clear the param set */
		paramConfig.clear();
	}
}
