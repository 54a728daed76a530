/*
 * Partitions a graph into subgraphs by an MCMC walk over partitions. Each iterate call copies the
 * current partition, switches edges in every part, pools the connected components, picks one
 * component V0 at random, and moves it to an adjacent part, to a new part of its own, or to a
 * non-adjacent part. ProbEstimator supplies the acceptance probability and is told the outcome.
 * The accepted or kept partition then feeds the next iteration.
 */
package com.mitabex.cv.graphpartion;

import java.util.ArrayList;
import java.util.Iterator;

public class GraphPartitioner
{
	/*
	 * partitions a graph into sub graphs by MCMC sampling
	 */
	public static final int MOVE_BORN= 1;
	public static final int MOVE_TO_ADJ = 2;
	public static final int MOVE_TO_NONADJ = 3;
	double currentProb=1.0f;//current prob for this status
	ProbEstimator probEstimator=new ProbEstimator();
	/**
	 * Number of iterate calls that each run makes; setMaxIterations overrides this default.
	 */
	int iterations=1000;
	/**
	 * Partition chosen by the last accept or reject decision; iterate leaves it alone when a move
	 * changes nothing.
	 */
	ArrayList<SGraph> status=null;
	public ProbEstimator getProbEstimator()
	{
		return probEstimator;
	}
	public ArrayList<SGraph> getStatus()
	{
		return this.status;		
	}
	public void setStatus(ArrayList<SGraph>status)
	{
		this.status=status;
		
	}
	public GraphPartitioner(ProbEstimator prob)
	{
		
		this.probEstimator=prob;
	}
	public void setMaxIterations(int iterations)
	{
		this.iterations=iterations;
	}
	public void run(SGraph initialStatus)
	{
		ArrayList<SGraph> current=new ArrayList<SGraph>();
		current.add(initialStatus);
		// The estimator is seeded with the starting partition's probability before any move, and
		// the single graph is wrapped as a one-part partition.
		double prob=probEstimator.estimateConfigProb(current);
		probEstimator.setStatusAProb(prob);
		for (int i=0;i<iterations;i++)
		{
			
			System.out.printf("current sub graphs:%d\n", current.size());
			for (SGraph graph:current)
				System.out.printf("---%d\n", graph.nodes.size());
			
			current=iterate(current);
		}
	}
	public void run(ArrayList<SGraph> initialStatus)
	{
		// The caller's list is used as the starting partition itself.
		ArrayList<SGraph> current=initialStatus;
		double prob=probEstimator.estimateConfigProb(current);
		probEstimator.setStatusAProb(prob);
		for (int i=0;i<iterations;i++)
		{
			
			System.out.printf("current sub graphs:%d\n", current.size());
			for (SGraph graph:current)
				System.out.printf("---%d\n", graph.nodes.size());
			
			current=iterate(current);
		}
	}
	public ArrayList<SGraph> iterate(ArrayList<SGraph> inputGraphs)
	{
		ArrayList<SGraph> components=new ArrayList<SGraph>();
		// Moves act on a copy with fresh part containers, so a rejected move can return
		// inputGraphs; the GraphNode objects themselves are shared with the input.
		ArrayList<SGraph> graphs=clone(inputGraphs);
		for(int i=0;i<graphs.size();i++)
		{
			SGraph graph=graphs.get(i);
			graph.switchEdges();
			ArrayList<SGraph> subs=graph.getConnectedComps();
			components.addAll(subs);
		}
		if(components.size()==0)
		{
			System.out.println();
		}
		MoveParam moveParam=new MoveParam();
		SGraph V0=selectV0(components);
		moveParam.V0=V0;
		moveParam.fromGraph=V0.parent;
		move(V0, graphs,moveParam);
		// When the target recorded by move is V0's own parent the partition is unchanged, so the
		// input is returned without consulting the estimator.
		if(V0.parent==moveParam.attchedGraph)
		{
			System.out.println("no need to do anything");
			return inputGraphs;
		}
		
		moveParam.statusA=inputGraphs;
		moveParam.statusB=graphs;
		double a2bProb=probEstimator.a2bAssignProb(moveParam);
		double b2aProb=probEstimator.b2aAssignProb(moveParam);
		System.out.printf("a2b prob:%.4f, b2a prob:%.4f\n", a2bProb,b2aProb);
		{
			double acceptProb=probEstimator.estimateAcceptProb(moveParam);
			System.out.printf("accept prob:%.4f\n", acceptProb);
			// Math.random is in [0,1), so an acceptProb at or above 1 always accepts and one at or
			// below 0 never does.
			if (Math.random()<acceptProb)
			{
				probEstimator.accept(moveParam, true);
				status=moveParam.statusB;
				return graphs;
			}
			else
			{
				probEstimator.accept(moveParam, false);
				status=moveParam.statusA;
				return inputGraphs;
			}
		}
		
	}
	public SGraph selectV0(ArrayList<SGraph>components)
	{
		// Uniform choice; an empty list makes get(0) throw.
		int index=(int)(Math.random()*components.size());
		return components.get(index);// select one randomly
	}
	public void cleanGraphs(ArrayList<SGraph> graphs)
	{
		for (Iterator<SGraph> iter=graphs.iterator();iter.hasNext();)
		{
			SGraph graph=iter.next();
			if(graph.nodes.size()==0)
				iter.remove();
		}
	}
	public void move(SGraph V0,ArrayList<SGraph> graphs,MoveParam param)
	{
		ArrayList<SGraph> adjGraphs=new ArrayList<SGraph>();
		ArrayList<SGraph> inadjGraphs=new ArrayList<SGraph>();
		for (SGraph graph:graphs)
		{
			if (V0.isAdjacent(graph))
			{
				adjGraphs.add(graph);
			}
			else
				inadjGraphs.add(graph);
		}
		int adjs=adjGraphs.size();
		int inadjs=inadjGraphs.size();
		double p=0;
		// Each adjacent part weighs 10, a new part 10 and each non-adjacent part 1. With 2
		// adjacent and 3 non-adjacent parts, p is 1/33, so a rand below 20/33 picks an adjacent
		// part, one below 30/33 a new part, and anything else a non-adjacent one. With no adjacent
		// parts mark1 is 0, so adjacent moves never happen.
		p=1.0/(10*adjs+10+inadjs);
		double P1=p*10*adjs;
		double P2=10*p;
		double mark1=P1;
		double mark2=P1+P2;
		double rand=Math.random();
		SGraph toSelect=null;
		if (rand<mark1)
		{//move to adjacent one
			int index=(int)(Math.random()*adjGraphs.size());
			toSelect=adjGraphs.get(index);
			param.action=MOVE_TO_ADJ;
			param.attchedGraph=toSelect;
			System.out.println("move to adj");
			if(toSelect==V0.parent)
			{
				System.out.println("do nothing");
			}
			else
				merge(V0, toSelect, graphs);
			return;
		}
		else if (rand>=mark1&&rand<mark2)
		{//born new node
			// V0 leaves its parent and becomes its own part; cleanGraphs drops the parent if that
			// emptied it.
			V0.parent.remove(V0);
			graphs.add(V0);		
			cleanGraphs(graphs);
			param.action=MOVE_BORN;
			param.attchedGraph=V0;
			System.out.println("new graph");
			return;
		}
		else if (rand>=mark2)
		{//move to nonadjancy
			int index=(int)(Math.random()*inadjGraphs.size());
			toSelect=inadjGraphs.get(index);
			param.action=MOVE_TO_NONADJ;
			param.attchedGraph=toSelect;
			System.out.println("move to nonadj");
			merge(V0, toSelect, graphs);
			return;
		}
		
	}
	ArrayList<SGraph> clone(ArrayList<SGraph> graphs)
	{
		ArrayList<SGraph> cloned=new ArrayList<SGraph>();
		for (SGraph graph:graphs)
		{
			SGraph graphCloned=new SGraph();
			graphCloned.nodes.addAll(graph.nodes);
			cloned.add(graphCloned);
		}
		return cloned;
	}
	void merge(SGraph V0,SGraph toMerge,ArrayList<SGraph>graphs)
	{//merge V0 to toMerge
		if (V0.parent==toMerge)
			return;//no need to remove and merge actually
		   V0.parent.remove(V0);
			// Only prints whether V0 still touches the part it left.
			if(V0.isAdjacent(V0.parent))
				System.out.printf("V0 is connected to its parrent\n");
			else
				System.out.printf("V0 is not connected to its parent\n");
			
		toMerge.add(V0);
		cleanGraphs(graphs);
	}
	
}
