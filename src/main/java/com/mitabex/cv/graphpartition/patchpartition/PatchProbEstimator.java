package com.mitabex.cv.graphpartition.patchpartition;

import com.mitabex.cv.fpursuit.FeatureMap;
import com.mitabex.cv.fpursuit.Param;
import com.mitabex.cv.fpursuit.patch.PatchMap;
import com.mitabex.cv.fpursuit.patch.PursuitablePatchFea;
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

public class PatchProbEstimator extends ProbEstimator
{
	ArrayList<PatchMap> samData = new ArrayList<>();
	HashMap<ArrayList<SGraph>, PatchModelParamSet> paramConfig = new HashMap<>();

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
			matrix.setFileName(fileName);
			index++;
			samData.add(matrix);
		}
	}

	public ArrayList<PatchMap> getSamData()
	{
		return samData;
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
			PursuitablePatchFea patch = (PursuitablePatchFea) node.getAttached();
			double gain = patch.score(image) * patch.getLam() - patch.getLz();
			// small graphs get a larger penalty per node
			if (graph.getNodes().size() < 5)
				probRatio += gain - 3;
			else
				probRatio += gain - 1.5;
		}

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
	public double estimateProb(ArrayList<SGraph> graphs, PatchMap image)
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

	/**
	 * estimate the proper param for the graph
	 * 
	 * @param graph
	 */
	private void paramEstimate(SGraph graph)
	{
		boolean flag = false;
		if (flag)
		{
			/* it's not necessary to estimate param */
			if (graph.getAttachedObjs().size() == 0)
				return;

			for (final GraphNode node : graph.getNodes())
			{
				double sum = 0;
				PursuitablePatchFea patch = (PursuitablePatchFea) node.getAttached();
				for (final FeatureMap map : graph.getAttachedObjs())
				{
					PatchMap image = (PatchMap) map;
					sum += patch.score(image);
				}
				double avg = sum / graph.getAttachedObjs().size();
				Param param = patch.estimate(avg);
				patch.setLam(param.getLam());
				patch.setLz(param.getLz());

				System.out.printf("\ngain for the node:%.4f", param.getLam() * avg - param.getLz());
			}
		}
	}

	private void backupParamConfig(ArrayList<SGraph> graphs)
	{
		PatchModelParamSet params = new PatchModelParamSet();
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
		 * estimate the param of each graph, bakup the paramset
		 */
		double totalProb = 0;
		backupParamConfig(graphs);

		/* clear the image set assigned to each graph */
		for (final SGraph graph : graphs)
		{
			graph.clearAttachedObjs();
		}

		/* assign image to graph */
		for (PatchMap image : samData)
		{
			assignImage(graphs, image);
		}

		/* param estimation */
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
			totalProb += estimateProb(graphs, image);
		}

		return totalProb;
	}

	private void restoreParams(ArrayList<SGraph> graphs)
	{
		PatchModelParamSet params = paramConfig.get(graphs);
		for (final SGraph graph : graphs)
		{
			for (final GraphNode node : graph.getNodes())
				params.restore(node);
		}
	}

	@Override
	public void accept(MoveParam param, boolean accepted)
	{
		/* reject, restore the lam and lz of each patch */
		if (!accepted)
			restoreParams(param.getStatusB());
		else
			/* set the prob of statusA */
			setStatusAProb(getStatusBProb());

		/* clear the param set */
		paramConfig.clear();
	}
}
