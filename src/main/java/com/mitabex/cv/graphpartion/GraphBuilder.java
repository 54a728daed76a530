/*
 * Builds a random undirected graph of numbered nodes, and main runs a demo that partitions a
 * 10-node random graph with GraphPartitioner.
 */
package com.mitabex.cv.graphpartion;

import java.util.ArrayList;
import java.util.HashSet;

public class GraphBuilder
{
	public HashSet<GraphNode> nodes=new HashSet<GraphNode>();
	public HashSet<GraphEdge> graphEdges;
	public SGraph buildRandGraph(int nodeNum,int degree,double edgeProb)
	{
		SGraph graph=new SGraph();
		ArrayList<GraphNode> arrayList=new ArrayList<GraphNode>();
		for (int i=0;i<nodeNum;i++)
		{
			GraphNode node=new GraphNode();
			node.setNodeID(i);
			nodes.add(node);
			arrayList.add(node);
			
		}
		//add neibor
		for (int i=0;i<nodeNum*degree;i++)
		{
			// Each of the nodeNum*degree tries links two random nodes; self pairs are skipped and
			// addNeibor ignores repeats, so 10 nodes with degree 3 give at most 30 edges.
			int srcIndex=(int)(Math.random()*nodeNum);
			int dstIndex=(int)(Math.random()*nodeNum);
			GraphNode nodeSrc=arrayList.get(srcIndex);
			GraphNode nodeDst=arrayList.get(dstIndex);
			if(srcIndex==dstIndex)
				continue;
			nodeSrc.addNeibor(nodeDst, 0.5);
			nodeDst.addNeibor(nodeSrc, 0.5);
		}
		graph.nodes=nodes;
		return graph;
	}
	public static void main(String[] args)
	{
		GraphBuilder builder=new GraphBuilder();
		SGraph graph=builder.buildRandGraph(10, 3, 0.5);
		ProbEstimator probModel=new ProbEstimator();
		GraphPartitioner partitioner=new GraphPartitioner(probModel);
		partitioner.run(graph);
	}
}
