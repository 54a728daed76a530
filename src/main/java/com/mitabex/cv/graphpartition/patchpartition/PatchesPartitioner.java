/*
 * Builds a graph whose nodes are pursued patch features and hands its partitioning to a
 * GraphPartitioner scored by PatchProbEstimator. loadPatches must run first, giving each patch an
 * ID equal to its list position. run then loads the samples, records every patch's score on every
 * sample in PatchRespTable, and derives a patch-by-patch correlation table. It links each node to
 * its most correlated patches and starts the partitioner on the graph's connected components.
 * loadRefData, exportResult and printProb then read the partitioner's resulting status.
 */
package com.mitabex.cv.graphpartition.patchpartition;

import com.mitabex.cv.fpursuit.FeatureMap;
import com.mitabex.cv.fpursuit.patch.PatchMap;
import com.mitabex.cv.fpursuit.patch.PatchRespTable;
import com.mitabex.cv.fpursuit.patch.PursuitablePatchFea;
import com.mitabex.cv.fpursuit.patch.PursuitablePatches;
import com.mitabex.cv.graphpartion.GraphNode;
import com.mitabex.cv.graphpartion.GraphPartitioner;
import com.mitabex.cv.graphpartion.SGraph;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class PatchesPartitioner
{
	/**
	 * Position in this list equals both patch ID and node ID.
	 */
	ArrayList<PursuitablePatchFea> patches = new ArrayList<>();
	/**
	 * Reference images, filled by loadRefData and read by printProb.
	 */
	ArrayList<PatchMap> refData = new ArrayList<>();
	String sampleDir = null;
	String refDir = null;
	SGraph graph = null;
	GraphPartitioner partitioner = null;
	/**
	 * Correlation of response scores between patches, indexed by patch ID in both dimensions;
	 * filled by prepareRespTable.
	 */
	double[][] corrTable = null;

	public void loadPatches(String fileName) throws IOException
	{
		patches = PursuitablePatches.load(fileName);
		int index = 0;
		for (final PursuitablePatchFea patch : patches)
			patch.setPatchID(index++);
	}

	public void loadRefData() throws IOException
	{
		ArrayList<String> sampleFileNames = new ArrayList<String>();
		DirVistor.listImgFiles(refDir, sampleFileNames);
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
			refData.add(matrix);
		}
	}

	/**
	 * Needs patches loaded and sample image IDs numbered 0 to n-1 in list order, as loadData sets
	 * them, because the correlation loops read PatchRespTable with k as the image ID.
	 */
	public void prepareRespTable(ArrayList<PatchMap> samData)
	{
		for (PatchMap image : samData)
			System.out.println(image.getFileName());

		for (PatchMap image : samData)
		{
			System.out.println();
			for (PursuitablePatchFea patch : patches)
			{
				double score = patch.score(image);
				PatchRespTable.put(patch.getPatchID(), image.getImageID(), score);
				System.out.printf(",%.4f", patch.getLam() * score - patch.getLz());
			}
		}

		// calc the correlation between patches
		corrTable = new double[patches.size()][patches.size()];
		for (int i = 0; i < patches.size(); i++)
		{
			System.out.println();
			for (int j = 0; j < patches.size(); j++)
			{
				double meanI = 0, meanJ = 0;
				int indexI = patches.get(i).getPatchID();
				int indexJ = patches.get(j).getPatchID();
				for (int k = 0; k < samData.size(); k++)
				{
					meanI += PatchRespTable.get(indexI, k);
					meanJ += PatchRespTable.get(indexJ, k);
				}
				meanI /= samData.size();
				meanJ /= samData.size();

				double varI = 0, varJ = 0, corr = 0;
				for (int k = 0; k < samData.size(); k++)
				{
					varI += (PatchRespTable.get(indexI, k) - meanI) * (PatchRespTable.get(indexI, k) - meanI);
					varJ += (PatchRespTable.get(indexJ, k) - meanJ) * (PatchRespTable.get(indexJ, k) - meanJ);
					corr += (PatchRespTable.get(indexI, k) - meanI) * (PatchRespTable.get(indexJ, k) - meanJ);
				}
				// Means, variances and covariance all divide by the sample count, and the
				// covariance is then divided by both standard deviations: scores (1,2,3) against
				// (2,4,6) give covariance 4/3 over sqrt(2/3)*sqrt(8/3)=4/3, so corr is 1.
				varI /= samData.size();
				varJ /= samData.size();
				corr /= samData.size();
				corr /= Math.sqrt(varI) * Math.sqrt(varJ);
				corrTable[indexI][indexJ] = corr;
				System.out.printf(",%.4f", corrTable[indexI][indexJ]);
			}
		}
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
		ArrayList<GraphNode> arrayList = new ArrayList<>();
		graph = new SGraph();
		// Position i in arrayList matches patch ID i and therefore corrTable row i.
		HashSet<GraphNode> nodes = new HashSet<GraphNode>();
		int nodeID = 0;
		for (final PursuitablePatchFea patch : patches)
		{
			GraphNode node = new GraphNode();
			node.setAttached(patch);
			nodes.add(node);
			node.setNodeID(nodeID++); // set nodeID
			arrayList.add(node);
		}
		graph.setNodes(nodes);

		// connect the graph according to the correlation between patches
		// the correlation between patches also can be used as the edge weight
		boolean rand = false;
		if (!rand)
		{
			for (int i = 0; i < nodes.size();)
			{
				ArrayList<SortItem> corrs = new ArrayList<>();
				GraphNode node = arrayList.get(i);
				node.setNodeID(i);
				for (int j = 0; j < nodes.size(); j++)
				{
					SortItem item = new SortItem();
					item.index = j;
					item.corr = corrTable[i][j];
					corrs.add(item);
				}
				// Candidates are ordered by SortItem's own comparison.
				Collections.sort(corrs);
				int pos = 0;
				// The node's own entry is skipped; once the node has 15 neighbours, counting edges
				// added earlier from other nodes, the outer loop moves on.
				while (true)
				{
					SortItem item = corrs.get(pos++);
					if (item.index == i)
					{
						continue;
					}
					GraphNode node2 = arrayList.get(item.index);
					if (node.getNeiSize() >= 15)
					{
						i++;
						break;
					}

					// Weight is correlation minus 0.2, floored at 0.001: corr 0.5 gives 0.3 and
					// corr 0.15 gives 0.001. Each edge is added in both directions.
					node.addNeibor(node2, Math.max(0.001, item.corr - 0.2));
					node2.addNeibor(node, Math.max(0.001, item.corr - 0.2));
					System.out.printf(",%.4f,%d", item.corr, item.index);
				}
			}
		} else
		{
			/* random a graph */
			int nodeNum = nodes.size();
			for (int i = 0; i < nodeNum * 10; i++)
			{
				// Draws ten times as many endpoint pairs as nodes, drops self-pairs, and weights
				// each edge 0.1 in both directions.
				int srcIndex = (int) (Math.random() * nodeNum);
				int dstIndex = (int) (Math.random() * nodeNum);
				GraphNode nodeSrc = arrayList.get(srcIndex);
				GraphNode nodeDst = arrayList.get(dstIndex);
				if (srcIndex != dstIndex)
				{
					nodeSrc.addNeibor(nodeDst, 0.1);
					nodeDst.addNeibor(nodeSrc, 0.1);
				}
			}
		}
	}

	/**
	 * Samples must be loaded and both tables built before initGraph reads corrTable. The status
	 * starts as the single whole graph, while the partitioner's run receives the connected
	 * components.
	 */
	public void run(int rounds) throws IOException
	{
		/* construct graph partitioner */
		PatchProbEstimator prob = new PatchProbEstimator();
		prob.loadData(sampleDir);
		prepareRespTable(prob.getSamData());
		partitioner = new GraphPartitioner(prob);

		/* initialize the graph */
		initGraph(10, 0);
		graph.switchEdges();

		graph.print();
		ArrayList<SGraph> graphs = graph.getConnectedComps();
		System.out.printf("\ngraph size:%d", graphs.size());
		partitioner.setMaxIterations(rounds);
		ArrayList<SGraph> status = new ArrayList<>();
		status.add(graph);
		partitioner.setStatus(status);
		partitioner.run(graphs);
	}

	// Write the patches of each graph in the status to image files
	public void exportResult(ArrayList<SGraph> status)
	{
		// Graph numbers follow the status order; each patch image is written under its graph
		// number and patch ID.
		int graphID = 0;
		for (final SGraph graph : status)
		{
			for (final GraphNode node : graph.getNodes())
			{
				PursuitablePatchFea patch = (PursuitablePatchFea) node.getAttached();
				String fileName = String.format("/Users/sampleuser/101/results/%d-%d.jpg", graphID, patch.getPatchID());
				MyImage.writeImage(patch.content, fileName);
			}
			graphID++;
		}
	}

	/**
	 * Prints, for each sample and then each reference image, its highest per-graph score under the
	 * current status; needs run and loadRefData first.
	 */
	public void printProb()
	{
		PatchProbEstimator prob = (PatchProbEstimator) partitioner.getProbEstimator();
		for (PatchMap data : prob.getSamData())
		{
			double gain = prob.estimateProb(partitioner.getStatus(), data);
			System.out.println(gain);
		}
		System.out.println("\n---------------------");
		for (PatchMap data : this.refData)
		{
			double gain = prob.estimateProb(partitioner.getStatus(), data);
			System.out.println(gain);
		}
	}

	/**
	 * Partitions for a fixed number of rounds, exports each resulting graph's patches, and lists
	 * the sample files assigned to each graph.
	 */
	public static void main(String[] args) throws IOException
	{
		PatchesPartitioner partitioner = new PatchesPartitioner();
		partitioner.refDir = "/Users/sampleuser/101/neg_normed";
		partitioner.sampleDir = "/Volumes/Work/Papers/ImageDB/test_car/pos";

		partitioner.loadPatches("/Users/sampleuser/fpursuiter/pursuited-feas-200.data");

		/* run algorithm */
		partitioner.run(20000);
		partitioner.loadRefData();
		partitioner.exportResult(partitioner.partitioner.getStatus());

		ArrayList<SGraph> graphs = partitioner.partitioner.getStatus();
		for (final SGraph graph : graphs)
		{
			System.out.println("-----------------");
			ArrayList<FeatureMap> objs = graph.getAttachedObjs();
			for (final FeatureMap obj : objs)
			{
				PatchMap image = (PatchMap) obj;
				System.out.println(image.getFileName());
			}
		}
	}
}
