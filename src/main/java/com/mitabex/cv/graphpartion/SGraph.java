/*
 * Represents a subgraph as a set of GraphNode references plus a parent link, and supports the
 * split step of partition sampling. switchEdges samples each adjacency inside the set on or off by
 * its onProb. getConnectedComps then breaks the set into breadth-first components, each pointing
 * back to this graph as its parent. getCut and isAdjacent measure how two node sets touch.
 */
package com.mitabex.cv.graphpartion;

import com.mitabex.cv.fpursuit.FeatureMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 顶点的集合
 */
public class SGraph {
	HashSet<GraphNode> nodes=new HashSet<GraphNode>();
	ArrayList<FeatureMap> attachedObjs=new ArrayList<FeatureMap>();//实际采用arraylist按照序列保存的方式更好
	SGraph parent=null;

	/**
	 * 这个其实就粘贴其他图的节点
	 * @param nodes
	 */
	public void setNodes(HashSet<GraphNode> nodes) {
		// Stores the given set itself, so a later add or remove on this graph also changes the
		// caller's set.
		this.nodes = nodes;
	}
	
	public void addAttachedObj(FeatureMap feature){
		attachedObjs.add(feature);
	}
	
	public ArrayList<FeatureMap> getAttachedObjs(){
		return attachedObjs;
	}
	
	public void clearAttachedObjs(){
		attachedObjs.clear();
	}

	//立即使用，尽量不创建新的引用,进而取消粘贴的用法，
	public HashSet<GraphNode> getNodes() {
		// Returns the live set, not a copy, so edits through it change this graph.
		return nodes;
	}

	/**
	 * 添加子图
	 * @param sub
	 */
	public void add(SGraph sub){
		nodes.addAll(sub.nodes);
	}
	
	/**
	 * 移除子图
	 * @param sub
	 */
	public void remove(SGraph sub){
		nodes.removeAll(sub.nodes);
	}
	
	/**
	 * 获取当前图与另一个图的割集
	 * @param g2
	 * @return
	 */
	public ArrayList<GraphEdge> getCut(SGraph g2){
		// Each edge is directed from a node of this graph to its neighbor in g2. One new GraphEdge
		// is built per matching adjacency, and it copies that adjacency's onProb.
		ArrayList<GraphEdge> cuts=new ArrayList<GraphEdge>();
		for(GraphNode n:nodes){
			for(Adjacency adj:n.adjs){
				if(g2.nodes.contains(adj.neibor)){
					GraphEdge edge=new GraphEdge();
					edge.src=n;
					edge.sink=adj.neibor;
					edge.onProb=adj.onProb;
					cuts.add(edge);
				}
			}
		}
		return cuts;
	}
	
	/**
	 * 判断是否相邻
	 * @param g2
	 * @return
	 */
	public boolean isAdjacent(SGraph g2){
		boolean find=false;
		for(GraphNode n:nodes){
			for(GraphNode n2:g2.nodes){
				if(n.hasNeibor(n2)){
					find=true;
					break;
				}
			}
		}
		return find;
	}
	
	/**
	 * 切换图的边，边都有个占用概率，根据占用概率与概率比进行比对
	 */
	public void switchEdges(){
		HashMap<String,Boolean> visited=new HashMap<String,Boolean>();
		String visitStr;
		for(GraphNode n:nodes){
			LinkedList<Adjacency> adjs=n.adjs;
			for(Adjacency adj:adjs){
				// Adjacencies that lead outside this node set keep their previous state.
				if(!nodes.contains(adj.neibor)){				
					continue;
				}
				// This key matches the one stored below for the reverse direction. After node 3's
				// edge to 7 stores "3to7", node 7's edge to 3 builds "3to7" and copies that
				// sample, so both directions agree.
				visitStr=String.format("%dto%d", adj.neibor.nodeID,n.nodeID);
				if(visited.containsKey(visitStr)){
					//反向边已采样过，保持一致
					adj.turnedOn=(boolean) visited.get(visitStr);
					continue;
				}else{
					adj.turnedOn=true;
				}
				double prob=adj.onProb;
				double r=Math.random();
				if(r<prob){
					adj.turnedOn=true;
				}else{
					adj.turnedOn=false;
				}
				visitStr=String.format("%dto%d", n.nodeID,adj.neibor.nodeID);
				visited.put(visitStr, adj.turnedOn);
			}
		}
	}
	
	/**
	 * 获取当前联通的点
	 * @param start
	 * @return
	 */
	HashSet<GraphNode> getReachables(GraphNode start){
		LinkedList<GraphNode> pass=new LinkedList<GraphNode>();
		pass.add(start);
		GraphNode cur=null;
		HashSet<GraphNode> reach=new HashSet<GraphNode>();
		reach.add(start);
		while(!pass.isEmpty()){
			cur=pass.remove();
			LinkedList<GraphNode> neibors=cur.getReacheableNeibors();
			for(GraphNode neibor:neibors){
				// The breadth-first search is limited to this graph's nodes, but start is always
				// included even if it is not in nodes.
				if(!reach.contains(neibor)&&nodes.contains(neibor)){
					pass.add(neibor);
					reach.add(neibor);
				}
			}
		}
		return reach;
	}
	
	/**
	 * 画图
	 */
	public void printNodes(){
		System.out.println();
		Iterator<GraphNode> iter=nodes.iterator();
		while(iter.hasNext()){
			GraphNode node=iter.next();
			System.out.printf("%s,",node.attachedObj);
		}
	}
	
	
	/**
	 * 画图
	 */
	public void print(){
		Iterator<GraphNode> iter=nodes.iterator();
		while(iter.hasNext()){
			GraphNode node=iter.next();
			System.out.printf("node id:%d,",node.nodeID);
			LinkedList<Adjacency> adjs=node.adjs;
			for(Adjacency adj:adjs){
				System.out.printf("     ---->:%d,%b,%.4f\n",adj.neibor.nodeID,adj.turnedOn,adj.onProb);
			}
		}
	}
	
	/**
	 * 输出所有联通的边
	 */
	public void printConnected(){
		Iterator<GraphNode> iter=nodes.iterator();
		while(iter.hasNext()){
			GraphNode node=iter.next();
			System.out.printf("node id:%d\n",node.nodeID);
			LinkedList<Adjacency> adjs=node.adjs;
			for(Adjacency adj:adjs){
				if(adj.turnedOn){
					System.out.printf("     ---->:%d\n",adj.neibor.nodeID);
				}
			}
		}
	}
	
	/**
	 * 输出所有的图的联通集
	 * @return
	 */
	public ArrayList<SGraph> getConnectedComps(){
		ArrayList<SGraph> graphs=new ArrayList<SGraph>();
		HashSet<GraphNode> pass=new HashSet<GraphNode>();
		for(GraphNode node:nodes){
			// Nodes reached from an earlier seed are not used as seeds again. An empty node set
			// yields an empty list.
			if(pass.contains(node)){
				continue;
			}
			SGraph graph=new SGraph();
			HashSet<GraphNode> reachs=getReachables(node);
			pass.addAll(reachs);
			graph.nodes=reachs;
			graph.parent=this;
			graphs.add(graph);
		}
		return graphs;
	}
}
