/*
 * A tree node holding a fixed-length double vector, an ordered child list, an ID, a weight and a
 * cluster size. Search goes down the tree by asking a node for the child whose vector is closest
 * in Euclidean distance (L2Dist) to a query. A node with no children is a leaf. Callers fill the
 * vector in place through getWord.
 */
package com.midadex.isimilar.index.dict;

import java.util.ArrayList;

public class DictNode {
	int dim = 0;
	int clusterSize = 0;
	double[] word = null;
	ArrayList<DictNode> children = new ArrayList<DictNode>();
	int nodeID = 0;
	float weight = 0;

	public void setWeight(float w) {
		weight = w;
	}

	public float getWeight() {
		return weight;
	}

	public int getClusterSize() {
		return clusterSize;
	}

	public void setClusterSize(int size) {
		clusterSize = size;
	}

	/**
	 * Allocates a zero vector of length dim; getWord returns this same array, so builders write
	 * child vectors straight into it.
	 */
	public DictNode(int dim) {
		this.dim = dim;
		this.word = new double[dim];
	}

	public void setNodeID(int nodeID) {
		this.nodeID = nodeID;
	}

	public int getNodeID() {
		return this.nodeID;
	}

	/**
	 * Stores the given array itself, so later writes by the caller show through in the node.
	 */
	void setWord(double[] word) {
		this.word = word;
	}

	public double[] getWord() {
		return this.word;
	}

	public String toString() {
		String output = new String();
		int sum = 0;
		for (DictNode child : children) {
			sum += child.getClusterSize();
		}
		String temp = String.format(
				"node ID:%d weight:%.2f children:%d cluster size:%d cluster size of children:%d\n",
				nodeID, weight, children.size(), clusterSize, sum);
		output += temp;
		return output;
	}

	/**
	 * Replaces the zero vector with one of uniform values in [0, 1) from Math.random.
	 */
	public static DictNode newDictNode(int dim) {
		DictNode node = new DictNode(dim);
		double[] word = new double[dim];
		for (int i = 0; i < dim; i++) {
			word[i] = Math.random();
		}
		node.setWord(word);
		return node;
	}

	public void addChild(DictNode node) {
		this.children.add(node);
	}

	public ArrayList<DictNode> getChildren() {
		return this.children;
	}

	public boolean hasChildren() {
		if (children.size() == 0) {
			return false;
		} else {
			return true;
		}
	}

	public DictNode findNearestChild(double[] reference) {
		if (children.size() == 0) {
			return null;
		}
		// A child wins only with a distance below the current best, so ties keep the earlier
		// child, and if none falls below 65535 the first child is returned.
		double dist = 65535;
		int nearestInd = 0;
		for (int i = 0; i < children.size(); i++) {
			double[] word = children.get(i).getWord();
			double distTemp = this.L2Dist(reference, word);
			if (distTemp < dist) {
				dist = distTemp;
				nearestInd = i;
			}
		}
		return children.get(nearestInd);
	}

	/**
	 * Euclidean distance, e.g. (0,0) and (3,4) give sqrt(9+16)=5; -1 marks null or unequal-length
	 * input.
	 */
	double L2Dist(double[] point1, double[] point2) {
		if(point1==null || point2==null){
			System.out.println("At least one of the two points are null");
			return -1;
		}
		if (point1.length != point2.length) {
			System.out
					.printf("\nThe dimensions of the two points does not match:%d %d",
							point1.length, point2.length);
			return -1;
		}
		double sum = 0;
		for (int i = 0; i < point1.length; i++) {
			sum += (point1[i] - point2[i]) * (point1[i] - point2[i]);
		}
		return Math.sqrt(sum);
	}
}
