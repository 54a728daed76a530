/*
 * Graph node keeping its neighbors in a list of Adjacency records, each with an on-probability and
 * an on flag; getNeighbors returns every neighbor, while getReacheableNeibors returns only those
 * whose flag is on.
 */
package com.mitabex.cv.graphpartion;

import java.util.Iterator;
import java.util.LinkedList;

public class GraphNode
{
	int nodeID;
	Object attachedObj=null;//can be anything
	LinkedList<Adjacency> adjs=new LinkedList<Adjacency>();
	public void setAttached(Object obj)
	{
		this.attachedObj=obj;
	}
	public Object getAttached()
	{
		return this.attachedObj;
	}
	public int getNeiSize()
	{
		return this.adjs.size();
	}
	public void setNodeID(int id)
	{
		this.nodeID=id;
	}
	public boolean hasNeibor(GraphNode node)
	{
		for (Iterator<Adjacency> it=adjs.iterator();it.hasNext();)
		{
			Adjacency adj=it.next();
			// Neighbors are matched by identity, not by equals.
			if (adj.neibor==node)
				return true;
		}
		return false;	
	}
	public void addNeibor(GraphNode nei,double prob)
	{
		// Self-links and repeated neighbors are ignored, and only this side gets the link, so
		// callers add the reverse link themselves, as GraphBuilder does.
		if (nei==this)
			return;
		for (Iterator<Adjacency> it=adjs.iterator();it.hasNext();)
		{
			Adjacency adj=it.next();
			if (adj.neibor==nei)
				return;
		}
		Adjacency adj=new Adjacency();
		adj.neibor=nei;
		adj.onProb=prob;
		adjs.add(adj);		
	}
	LinkedList<GraphNode> getNeighbors()
	{
		LinkedList<GraphNode> neibors=new LinkedList<GraphNode>();
		for(Adjacency adj:this.adjs)
		{
			neibors.add(adj.neibor);
		}
		return neibors;		
	}
	LinkedList<GraphNode> getReacheableNeibors()
	{
		LinkedList<GraphNode> neibors=new LinkedList<GraphNode>();
		for(Adjacency adj:this.adjs)
		{
			if(adj.turnedOn)
				neibors.add(adj.neibor);
		}
		return neibors;
	}
}
