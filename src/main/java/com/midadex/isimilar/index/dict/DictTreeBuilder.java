/*
 * Builds a hierarchical dictionary tree of centroid vectors from a line-based guide file and
 * writes the finished tree back out in the same format. parseGuideFile puts "$key=value" header
 * lines into a metadata map and queues every other non-comment line as a guide record.
 * constructTree or constructTreeInMem then drains that queue, turning each expansion mark into
 * child nodes and loading or splitting clusters for file records. Splits can queue further
 * records, so the same loop keeps descending. exportDict walks the tree breadth first, so parsing
 * must run before construction, and construction before export.
 */
package com.midadex.isimilar.index.dict;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class DictTreeBuilder {
	/**
	 * Work queue read from the front by both build methods; constructTree also appends to its back
	 * after a split, so it grows while it is being drained.
	 */
	LinkedList<GuideRecord> guideRecords = new LinkedList<GuideRecord>();
	/**
	 * Candidate parents in the order they were created; constructTree discards entries from the
	 * front until one matches a mark's parent ID, so marks must arrive in creation order.
	 */
	LinkedList<DictNode> parentList = new LinkedList<DictNode>();
	/**
	 * Filled only by constructTreeInMem, with a random sample of clusters that were not split.
	 */
	ArrayList<Cluster> clusterList = new ArrayList<Cluster>();
	/**
	 * Sub-cluster count passed to splitCluster by constructTree; constructTreeInMem passes fixed
	 * values instead.
	 */
	int childrenSize=10;
	double convergeDist=20;
	GuideParser guideParser = new GuideParser();
	private DictNode root = null;
	private DictTree dictTree = null;
	/**
	 * Overwritten from the "dim" metadata by both build methods, so a value set earlier only
	 * reaches combineTrees.
	 */
	int dim = 0;
	/**
	 * Only "dim" is read here, but the whole map is copied into the built tree's metadata.
	 */
	private Map<String, String> meta = new HashMap<String, String>();

	public void setChildrenSize(int size){
		this.childrenSize=size;
	}
	
	public void setConvegeDist(double dist){
		this.convergeDist=dist;
	}
	public DictTreeBuilder() {
		super();
	}

	public DictTreeBuilder(int dim) {
		super();
		this.dim = dim;
	}

	public void setDim(int dim) {
		this.dim = dim;
	}

	public LinkedList<GuideRecord> getGuideRecords() {
		return guideRecords;
	}

	public ArrayList<Cluster> getClusterList() {
		return clusterList;
	}

	/**
	 * Places every first-level child of each input tree, in list order, under one new root and
	 * keeps the deeper structure; the input roots are dropped, and resetNodeIDs is then called on
	 * the merged tree.
	 */
	public void combineTrees(ArrayList<DictTree> trees) {
		DictNode rootCombined = new DictNode(dim);
		DictTree combinedTree = new DictTree(dim);
		for (int i = 0; i < trees.size(); i++) {
			DictTree tree = trees.get(i);
			DictNode root = tree.getRoot();
			for (DictNode node : root.getChildren()) {
				rootCombined.addChild(node);
			}
		}
		combinedTree.setRoot(rootCombined);
		combinedTree.resetNodeIDs();
		dictTree = combinedTree;
		root = dictTree.getRoot();
	}

	public void exportDict(String fileName) {
		// Export needs a tree from a build or a merge; otherwise it prints a message and writes
		// nothing.
		if (root == null) {
			System.out.println("Tree has not been initialized");
			return;
		}
		File file = new File(fileName);
		if (file.exists()) {
			file.delete();
		}
		try {
			FileOutputStream output = new FileOutputStream(file);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					output));
			// version
			writer.write("$version=1\n");
			String dimLine = String.format("$dim=%d\n", dim);
			writer.write(dimLine);
			// Breadth-first order lets the reader find parents with a FIFO list: a root with
			// children 1 and 2, where 1 has three children, gives "mark for parent 0, two
			// centroids", then "mark for parent 1, three centroids".
			Queue<DictNode> queue = new LinkedList<DictNode>();
			queue.add(root);
			int counter = 0;

			while (!queue.isEmpty()) {

				DictNode node = queue.remove();
				System.out.print(node);
				counter++;
				// Leaves get no line of their own and appear only as centroid records under their
				// parent's mark.
				if (node.hasChildren()) {
					ExpansionMark expansionMark = new ExpansionMark("");
					expansionMark.setParentID(node.getNodeID());
					expansionMark.setSubNodes(node.getChildren().size());
					writer.write(expansionMark.guideString());
					writer.newLine();

					ArrayList<DictNode> children = node.getChildren();
					for (int i = 0; i < children.size(); i++) {

						RecordWithCentroid centroidRecord = new RecordWithCentroid(
								"");
						centroidRecord.setCentroid(children.get(i).getWord());
						centroidRecord.setClusterSize(children.get(i)
								.getClusterSize());
						writer.write(centroidRecord.guideString());
						writer.newLine();

						queue.add(children.get(i));
					}
				}
			}
			writer.flush();
			writer.close();
		} catch (IOException e) {
			System.out.println(e);
		}
	}

	public void clearTree() {
		root = null;
	}

	/**
	 * A '$' line with no '=' throws ArrayIndexOutOfBoundsException at kv[1], and a value that
	 * contains '=' keeps only the text before its second '='.
	 */
	public void parseGuideFile(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				switch (line.charAt(0)) {
				case '$':
					line = line.substring(1);
					String[] kv = line.split("=");
					meta.put(kv[0], kv[1]);
					break;
				case '#':
					break;
				default:
					GuideRecord guideRecord = guideParser.parseRecord(line);
					guideRecords.add(guideRecord);
				}
			}
		} finally {
			// Closing the reader also closes the wrapped stream, even when a record fails to
			// parse.
			reader.close();
		}

	}

	/**
	 * Each expansion mark's children are attached to the root, and each child must be followed by
	 * a RecordWithFile, or the cast throws. Samples go into Cluster's static store, and then each
	 * cluster hierarchy is split breadth first.
	 */
	public void constructTreeInMem() {
		String dimStr = meta.get("dim");
		if (dimStr == null) {
			System.out
					.println("cannot determine the dimension of the dictionary");
			return;
		}
		dim = Integer.parseInt(dimStr);
		dictTree = new DictTree(dim);
		dictTree.dictMeta().putAll(meta);
		DictNode parent = null;
		root = new DictNode(dim);
		root.setNodeID(0);
		root.setWeight(0);
		this.dictTree.setRoot(root);
		parent = root;

		while (!guideRecords.isEmpty()) {
			GuideRecord guideRecord = guideRecords.remove();
			if (guideRecord instanceof ExpansionMark) {
				ExpansionMark expansionMark = (ExpansionMark) guideRecord;
				int subNodes = expansionMark.getSubNodes();

				for (int i = 0; i < subNodes; i++) {

					DictNode childNode = new DictNode(dim);

					childNode.setWeight((float) (parent.getWeight() + 1));
					childNode.setNodeID(dictTree.getNextNodeID());

					parent.addChild(childNode);
					guideRecord = guideRecords.remove();

					RecordWithFile fileRecord = (RecordWithFile) guideRecord;
					// The static sample store is cleared before each file, so each child subtree
					// is built only from its own file's samples.
					Cluster.clearAllSamples();
					Cluster.loadAllSamples(fileRecord.getFileName(), dim);
						Cluster cluster = new Cluster(dim);
						cluster.loadAllSamples();
						LinkedList<Cluster> clusters = new LinkedList<Cluster>();
						LinkedList<DictNode> nodes = new LinkedList<DictNode>();
						clusters.add(cluster);
						nodes.add(childNode);
				childNode.setWord(cluster.calCentroid2().vector);
				// clusters and nodes are parallel queues; removing one from each keeps every
				// cluster paired with the node that represents it.
				while (!clusters.isEmpty()) {
					Cluster parentCluster = clusters.remove();
					DictNode parentNode = nodes.remove();
					parentNode.setClusterSize(parentCluster.getSize2());
					Point parentCentroid = parentCluster.calCentroid2();
					parentNode.setWord(parentCentroid.getVector());
					if (parentCluster.needSplit2()) {
						// Fixed arguments are used here, not childrenSize and convergeDist.
						parentCluster.splitCluster2(10, 0.005);
						ArrayList<Cluster> subClusters = parentCluster
								.getSubClusters();

						for (Cluster subCluster : subClusters) {
							DictNode child = new 
									DictNode(dim);
							child.setClusterSize(subCluster.getSize2());
							Point subCentroid = subCluster.calCentroid2();
							child.setWord(subCentroid.getVector());
							child.setWeight((float) (parentNode.getWeight() + 1));
							child.setNodeID(dictTree.getNextNodeID());
							parentNode.addChild(child);
							nodes.add(child);
							clusters.add(subCluster);

						}

					}else{
						// Math.random() > 0.8 keeps roughly one in five unsplit clusters in
						// clusterList.
						if(Math.random()>0.8){
							clusterList.add(parentCluster);
						}
					}

				
				}

				}
				if (parent == null) {
					throw new RuntimeException("Cannot find the parent node!");
				}
			}
		}
		// IDs handed out by getNextNodeID during the build are reset across the whole tree.
		dictTree.resetNodeIDs();
	}

	/**
	 * Each expansion mark creates subNodes children, and each child takes the next record. A
	 * centroid record sets the child's vector and size directly. A file record loads a cluster and
	 * takes its centroid, and if the cluster needs splitting, it writes each sub-cluster to a file
	 * and queues a new mark with file records so this loop expands them later.
	 */
	public void constructTree() {
		ArrayList<DictNode> nodeList = new ArrayList<DictNode>();
		String dimStr = meta.get("dim");
		if (dimStr == null) {
			System.out
					.println("cannot determine the dimension of the dictionary");
			return;
		}
		dim = Integer.parseInt(dimStr);
		dictTree = new DictTree(dim);
		dictTree.dictMeta().putAll(meta);
		DictNode parent = null;
		root = new DictNode(dim);
		root.setNodeID(0);
		root.setWeight(0);
		this.dictTree.setRoot(root);
		parentList.add(root);

		while (!guideRecords.isEmpty()) {
			GuideRecord guideRecord = guideRecords.remove();
			if (guideRecord instanceof ExpansionMark) {
				ExpansionMark expansionMark = (ExpansionMark) guideRecord;
				int subNodes = expansionMark.getSubNodes();

				int parentID = expansionMark.getParentID();

				parent = null;
				// Entries before the matching ID are discarded for good, which is why marks must
				// follow the order in which nodes were created.
				while (!parentList.isEmpty()) {
					parent = parentList.remove();
					if (parent.getNodeID() == parentID) {
						break;
					}
				}

				for (int i = 0; i < subNodes; i++) {

					DictNode childNode = new DictNode(dim);
					// Every child enters parentList, leaves included, so any later mark can name
					// it.
					parentList.add(childNode);

					// Weight is depth: the root has 0, its children 1, and their children 2.
					childNode.setWeight((float) (parent.getWeight() + 1));
					childNode.setNodeID(dictTree.getNextNodeID());

					guideRecord = guideRecords.remove();

					// centroid record
					if (guideRecord instanceof RecordWithCentroid) {

						RecordWithCentroid centroidRecord = (RecordWithCentroid) guideRecord;
						if (centroidRecord.getCentroids().length != 128) {
							System.out.println("********error********");
						}
						childNode.setWord(centroidRecord.getCentroids());
						childNode.setClusterSize(centroidRecord
								.getClusterSize());
						parent.addChild(childNode);
						nodeList.add(childNode);
					}

					// file record
					else {
						RecordWithFile fileRecord = (RecordWithFile) guideRecord;
						Cluster cluster = new Cluster(dim);
						try {
							long t1 = System.currentTimeMillis();
							System.out.println("----begin loading cluster:"
									+ fileRecord.getFileName());
							cluster.loadCluster(fileRecord.getFileName());
							long t2 = System.currentTimeMillis();
							System.out.println("-----loading finished "
									+ cluster.getSize() + "time:" + (t2 - t1));
							childNode.setWord(cluster.calCentroid()
									.getVector());
							childNode.setClusterSize(cluster.getSize());
							parent.addChild(childNode);
							if (cluster.needSplit()) {
								System.out.println("begin splitting");
								t1 = System.currentTimeMillis();
								cluster.splitCluster(childrenSize, convergeDist);
								t2 = System.currentTimeMillis();
								System.out.println("splitting finished time:"
										+ (t2 - t1));
								ArrayList<Cluster> subClusters = cluster
										.getSubClusters();
								ExpansionMark newExpansionMark = new ExpansionMark(
										"");
								newExpansionMark.setParentID(childNode
										.getNodeID());
								newExpansionMark.setSubNodes(subClusters.size());
								// The new mark goes behind the siblings and any pending marks,
								// keeping the breadth-first order that parentList relies on. For
								// example, node 5 split into three queues one mark with subNodes
								// 3, then the records "5-0-cluster.data", "5-1-cluster.data" and
								// "5-2-cluster.data".
								guideRecords.add(newExpansionMark);

								int subClusterIndex = 0;
								for (Cluster subCluster : subClusters) {
									RecordWithFile newFileRecord = new RecordWithFile(
											"");
									String fileName = String.format(
											"%d-%d-cluster.data",
											childNode.getNodeID(),
											subClusterIndex++);
									newFileRecord.setFileName(fileName);
									t1 = System.currentTimeMillis();
									System.out
											.println("begin writing cluster:"
													+ fileName);
									// The sub-cluster file is written to a relative path before
									// its record is queued, because it is only read when that
									// record is processed.
									subCluster.outputCluster(fileName);
									t2 = System.currentTimeMillis();
									System.out.println("finish writing time:"
											+ (t2 - t1));
									guideRecords.add(newFileRecord);
								}

							}

						} catch (IOException e) {
							// A load or write failure stops the whole build, with the file name in
							// the message.
							throw new RuntimeException("Cannot process cluster file: "
									+ fileRecord.getFileName(), e);
						}
					}
				}
				if (parent == null) {
					throw new RuntimeException("Cannot find the parent node!");
				}
			}
		}
	}

	public DictTree getDictTree() {
		return this.dictTree;
	}

	public void loadDict(String fileName) throws IOException {
		loadDict(new FileInputStream(fileName));
	}

	/**
	 * The stream is closed before construction starts; constructTree, not constructTreeInMem,
	 * builds the tree.
	 */
	public void loadDict(InputStream in) throws IOException {
		try {
			parseGuideFile(in);
		} finally {
			in.close();
		}
		this.constructTree();
	}

	/**
	 * Merges three saved dictionaries into one exported file, then builds from a guide file when
	 * args[0] is "create", reading args[1] and writing args[2]; with no arguments, args[0] throws
	 * after the merge is exported.
	 */
	public static void main(String[] args) throws IOException {
		DictTreeBuilder builder1 = new DictTreeBuilder();
		DictTreeBuilder builder2 = new DictTreeBuilder();
		DictTreeBuilder builder3 = new DictTreeBuilder();
		builder1.loadDict("/home/devuser/projects/iSimilar/bin/dict012.dict");
		builder2.loadDict("/home/devuser/projects/iSimilar/bin/dict345.dict");
		builder3.loadDict("/home/devuser/projects/iSimilar/bin/dict678.dict");
		ArrayList<DictTree> trees = new ArrayList<DictTree>();
		trees.add(builder1.getDictTree());
		trees.add(builder2.getDictTree());
		trees.add(builder3.getDictTree());
		DictTreeBuilder combiner = new DictTreeBuilder();
		combiner.combineTrees(trees);
		combiner.exportDict("/home/devuser/projects/iSimilar/bin/treeDict1000K.dict");
		DictTreeBuilder builder = new DictTreeBuilder();

		if (args[0].equals("create")) {
			builder.parseGuideFile(new FileInputStream(args[1]));
			LinkedList<GuideRecord> records = builder.getGuideRecords();
			for (GuideRecord record : records) {
				System.out.println(record);
			}
			builder.constructTree();
			builder.getDictTree().printTree();
			builder.exportDict(args[2]);
		}

	}
}
