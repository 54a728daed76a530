/*
 * Builds and queries a tree of DictNode vectors for nearest-leaf lookup.
 * broadFirstRandomConstruction fills the tree breadth-first, giving each expanded node ten
 * children whose vectors come from a comma-separated file. Construction leaves every ID at 0, so
 * resetNodeIDs must then number the nodes 0, 1, 2… in breadth-first order before IDs are read.
 * lookup and both pathLookup forms descend greedily from the root, taking the nearest child at
 * each level until a leaf. The remaining methods walk the tree with the same queue-based
 * breadth-first loop.
 */
package com.midadex.isimilar.index.dict;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.StringTokenizer;

public class DictTree {
	int maxSize = 0;
	private DictNode root = null;
	int nodesCounter = 0;
	int currentNodeID = 0;
	int dim = 0;

	public DictTree(int dim) {
		this.dim = dim;
	}

	public int getDim() {
		return dim;
	}

	private Map<String, String> meta = new HashMap<String, String>();

	/**
	 * Pre-increments, so the first call returns 1; this counter is separate from the numbering
	 * done by resetNodeIDs.
	 */
	public int getNextNodeID() {
		currentNodeID++;
		return currentNodeID;
	}

	public Map<String, String> dictMeta() {
		return meta;
	}

	/**
	 * With every expanded node holding ten children, the root gets 0, its children 1–10, and the
	 * children of node k get 10k+1 to 10k+10.
	 */
	public void resetNodeIDs() {
		if (root == null) {
			throw new RuntimeException("Tree has not been initialized");
		}
		Queue<DictNode> queue = new LinkedList<DictNode>();
		queue.add(root);
		int counter = 0;
		while (!queue.isEmpty()) {
			DictNode node = queue.remove();
			node.setNodeID(counter);
			counter++;
			if (node.hasChildren()) {
				ArrayList<DictNode> children = node.getChildren();
				for (int i = 0; i < children.size(); i++) {
					queue.add(children.get(i));
				}
			}
		}
	}

	/**
	 * Also renumbers every node in breadth-first order while collecting leaves, overwriting IDs
	 * exactly as resetNodeIDs does.
	 */
	ArrayList<DictNode> getLeafNodes() {
		ArrayList<DictNode> nodes = new ArrayList<DictNode>();
		if (root == null) {
			System.out.println("Tree has not been initialized");
			return null;
		}
		Queue<DictNode> queue = new LinkedList<DictNode>();
		queue.add(root);
		int counter = 0;
		while (!queue.isEmpty()) {

			DictNode node = queue.remove();
			node.setNodeID(counter);
			counter++;
			if (node.hasChildren()) {
				ArrayList<DictNode> children = node.getChildren();
				for (int i = 0; i < children.size(); i++) {
					queue.add(children.get(i));
				}
			} else {
				nodes.add(node);
			}
		}
		return nodes;
	}

	public void setRoot(DictNode root) {
		this.root = root;
	}

	public DictNode getRoot() {
		return root;
	}

	public int getTreeSize() {
		getRoot();
		if (root == null) {
			System.out.println("Tree has not been initialized");
			return 0;
		}
		Queue<DictNode> queue = new LinkedList<DictNode>();
		queue.add(root);
		int counter = 0;
		while (!queue.isEmpty()) {
			DictNode node = queue.remove();
			counter++;
			if (node.hasChildren()) {
				ArrayList<DictNode> children = node.getChildren();
				for (int i = 0; i < children.size(); i++) {
					queue.add(children.get(i));
				}
			}
		}
		return counter;
	}

	/**
	 * Returns the first breadth-first match, so before renumbering, when all IDs are 0, asking for
	 * 0 yields the root.
	 */
	public DictNode findNodeByID(int nodeID) {
		
		if (root == null) {
			System.out.println("Tree has not been initialized");
			return null;
		}
		Queue<DictNode> queue = new LinkedList<DictNode>();
		queue.add(root);
		while (!queue.isEmpty()) {
			DictNode node = queue.remove();
			if (node.getNodeID() == nodeID) {
				return node;
			}
			if (node.hasChildren()) {
				ArrayList<DictNode> children = node.getChildren();
				for (int i = 0; i < children.size(); i++) {
					queue.add(children.get(i));
				}
			}
		}
		return null;
	}

	public void printTree() {
		if (root == null) {
			System.out.println("Tree has not been initialized");
			return;
		}
		Queue<DictNode> queue = new LinkedList<DictNode>();
		queue.add(root);
		int counter = 0;
		while (!queue.isEmpty()) {

			DictNode node = queue.remove();
			System.out.print(node);
			counter++;
			if (node.hasChildren()) {
				ArrayList<DictNode> children = node.getChildren();
				for (int i = 0; i < children.size(); i++) {
					queue.add(children.get(i));
				}
			}
		}
	}

	public void broadFirstRandomConstruction(int maxSize) {
		FileInputStream input;
		try {
			input = new FileInputStream(
					"/home/devuser/projects/iSimilar/bin/feature-100000");
			
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(input));
			
			// nodesCounter counts the root plus ten per expansion and is checked after each one:
			// for maxSize 50000 the loop stops after 5000 expansions, at 50001 nodes.
			this.maxSize = maxSize;
			root = DictNode.newDictNode(dim);
			nodesCounter = 1;
			Queue<DictNode> queue = new LinkedList<DictNode>();
			queue.add(root);
			do {
				DictNode node = queue.remove();
				for (int i = 0; i < 10; i++) {
					DictNode child = DictNode.newDictNode(dim);
					// Each child consumes one line, whose first 128 comma-separated values become
					// its vector.
					String line = reader.readLine();
					StringTokenizer tkForCentroid = new StringTokenizer(line,
							",", false);
					for (int j = 0; j < 128; j++) {
						child.getWord()[j] = Double.parseDouble(tkForCentroid
								.nextToken());
					}
					node.addChild(child);
					queue.add(child);
				}
				nodesCounter += 10;
			} while (nodesCounter <= maxSize);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each level keeps only the closest child, so the leaf returned need not be the nearest leaf
	 * overall.
	 */
	public DictNode lookup(double[] reference) {
		DictNode node = root;
		while (node.hasChildren() == true) {
			node = node.findNearestChild(reference);
		}
		return node;
	}

	/**
	 * Lists the IDs of visited nodes below the root, each followed by an arrow, e.g. "4->43->";
	 * the root's own ID is left out.
	 */
	public String pathLookup(double[] reference) {

		DictNode node = root;
		String path = new String();
		while (node.hasChildren() == true) {
			node = node.findNearestChild(reference);
			path += String.format("%d->", node.getNodeID());

		}
		return path;
	}

	/**
	 * Appends the visited nodes to the caller's list in descent order instead of building a
	 * string; the root is left out.
	 */
	public void pathLookup(double[] reference, ArrayList<DictNode> nodes) {
		DictNode node = root;
		String path = new String();
		while (node.hasChildren() == true) {
			node = node.findNearestChild(reference);
			if (node != null) {
				nodes.add(node);
			}
		}

	}

	public static void main(String[] args) {
		DictTree dict = new DictTree(128);
		dict.broadFirstRandomConstruction(50000);

		// Renumbering comes before pathLookup so the printed IDs are distinct rather than all 0.
		dict.resetNodeIDs();

		double[] point = new double[128];
		for (int i = 0; i < 128; i++) {
			point[i] = Math.random();
		}
		System.out.println(dict.pathLookup(point));
	}
}
