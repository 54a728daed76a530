/*
 * Compares two images by mapping their local features to words of a dictionary tree and scoring
 * how much the two word collections overlap. `main` loads the tree into the shared static `tree`,
 * allocates `freqs`, then compares each query image with every reference image using `similarity`,
 * which keeps only words whose entry in `freqs` is below `freqThreshold` and returns the Jaccard
 * ratio of the two word sets. `similarityNew` instead counts every node on each feature's tree
 * path and returns 1000 minus the L1 distance between the two weighted, normalized node
 * histograms. `tree` must be assigned, and `freqs` allocated, before any comparison or `loadFreqs`
 * runs.
 */
package com.midadex.isimilar.test;

import com.midadex.isimilar.Image;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.feature.ImSiftFeature;
import com.midadex.isimilar.feature.SiftFeaExtractor;
import com.midadex.isimilar.feature.mser.ImMserFeature;
import com.midadex.isimilar.feature.mser.MSERExtractor;
import com.midadex.isimilar.index.dict.DictNode;
import com.midadex.isimilar.index.dict.DictTree;
import com.midadex.isimilar.index.dict.DictTreeBuilder;
import com.midadex.isimilar.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;

public class FeatureValidation {
	/**
	 * Accumulates, for one image, how many features' lookup paths passed through `node`.
	 */
	static public class Freq {
		public DictNode node;
		public int freq;
		public float weight;
	}

	/**
	 * Indexed by word (node) ID; `loadFreqs` fills it and `similarity` reads it, so it must be at
	 * least as long as the largest word ID plus one.
	 */
	public static int[] freqs = null;
	public static int dictSize = 0;
	/**
	 * `similarity` keeps a word only when its frequency is strictly below this value.
	 */
	public static int freqThreshold = 0;

	public static HashMap<Integer, Integer> stoppingList = new HashMap<Integer, Integer>();

	public static DictTree tree = null;

	/**
	 * Reads lines of the form "wordID,freq" and stores `freq` at `freqs[wordID]`; lines without a
	 * comma are skipped, tokens after the second are ignored, and a repeated ID keeps the last
	 * value. For example, "17,250" sets `freqs[17]` to 250.
	 */
	public static void loadFreqs(String fileName) throws IOException {
		FileInputStream fis = new FileInputStream(new File(fileName));
		BufferedReader br = new BufferedReader(new InputStreamReader(fis));
		while (true) {
			String line = br.readLine();
			if (line == null)
				break;
			if (line.contains(",") == false)
				continue;
			StringTokenizer st = new StringTokenizer(line, ",", false);
			int wordID = Integer.parseInt(st.nextToken());
			int freq = Integer.parseInt(st.nextToken());
			freqs[wordID] = freq;
		}

	}

	/**
	 * Euclidean distance over the length of `desc1`, so `desc2` must be at least that long.
	 */
	public static double dist(double desc1[], double desc2[]) {
		double dist = 0;
		for (int i = 0; i < desc1.length; i++) {
			dist += (desc1[i] - desc2[i]) * (desc1[i] - desc2[i]);
		}
		return Math.sqrt(dist);

	}

	/**
	 * Returns without doing anything when the file does not exist.
	 */
	public static void index(String fileName) {
		SiftFeaExtractor ext = new SiftFeaExtractor();
		File file = new File(fileName);
		if (!file.exists())
			return;
		List<ImFeature> feas = ext.extract(new Image(FileUtil.fileToBytes(file)));
	}

	public static void findStoppingWords() {
	}

	/**
	 * Each node's share is weight times count divided by the image's total weighted count, so with
	 * non-negative weights each histogram sums to 1 and `dist` falls between 0 and 2. Example: a
	 * single shared node of weight 2 seen 3 times in image 1 and once in image 2 gives a = 6/6 = 1
	 * and b = 2/2 = 1, so `dist` is 0 and the result is 1000. Returns 0 when either file is
	 * missing.
	 */
	public static float similarityNew(String fileName1, String fileName2) {
		SiftFeaExtractor ext = new SiftFeaExtractor();
		File file1 = new File(fileName1);
		File file2 = new File(fileName2);
		if (!file1.exists() || !file2.exists())
			return 0;

		List<ImFeature> feas1 = ext.extract(new Image(FileUtil.fileToBytes(file1)));
		List<ImFeature> feas2 = ext.extract(new Image(FileUtil.fileToBytes(file2)));
		Map<Integer, Freq> set11 = new HashMap<Integer, Freq>();
		Map<Integer, Freq> set22 = new HashMap<Integer, Freq>();
		ArrayList<DictNode> nodes = new ArrayList<DictNode>();
		if (feas1 != null) {
			System.out.printf("Extract %d features for file %s\n", feas1.size(), file1.getAbsoluteFile());
			for (ImFeature fea : feas1) {
				int wordID = tree.lookup(((ImSiftFeature) fea).getFeaDesc()).getNodeID();
				nodes.clear();
				// The list is reused across features, so it is cleared first; every node on the
				// path is counted, which gives ancestors shared by many features higher counts.
				tree.pathLookup(((ImSiftFeature) fea).getFeaDesc(), nodes);
				for (DictNode node : nodes) {
					Freq item = set11.get(node.getNodeID());
					if (item == null) {
						item = new Freq();
						item.node = node;
						item.freq = 1;
						set11.put(node.getNodeID(), item);
					} else
						++item.freq;
				}

			}
		}
		if (feas2 != null) {
			System.out.printf("Extract %d features for file %s\n", feas2.size(), file2.getAbsoluteFile());
			for (ImFeature fea : feas2) {
				int wordID = tree.lookup(((ImSiftFeature) fea).getFeaDesc()).getNodeID();
				nodes.clear();
				tree.pathLookup(((ImSiftFeature) fea).getFeaDesc(), nodes);
				for (DictNode node : nodes) {
					Freq item = set22.get(node.getNodeID());
					if (item == null) {
						item = new Freq();
						item.node = node;
						item.freq = 1;
						set22.put(node.getNodeID(), item);
					} else
						++item.freq;
				}
			}
		}

		// Total weighted count of image 1, used below to normalize each node's share.
		float sum1 = 0;
		for (Integer nodeID : set11.keySet()) {
			Freq item = set11.get(nodeID);
			float weight = item.node.getWeight();
			int freq = item.freq;
			sum1 += freq * weight;
		}

		float sum2 = 0;
		for (Integer nodeID : set22.keySet()) {
			Freq item = set22.get(nodeID);
			float weight = item.node.getWeight();
			int freq = item.freq;
			sum2 += freq * weight;
		}

		float dist = 0;
		for (Integer nodeID : set11.keySet()) {
			if (set22.containsKey(nodeID)) {
				Freq item1 = set11.get(nodeID);
				Freq item2 = set22.get(nodeID);
				float a = item1.node.getWeight() * item1.freq / sum1;
				float b = item2.node.getWeight() * item2.freq / sum2;
				dist += Math.abs(a - b);
			} else {
				Freq item1 = set11.get(nodeID);
				float a = item1.node.getWeight() * item1.freq / sum1;
				dist += a;
			}
		}
		// Nodes present in both images were already handled in the loop above, so only the nodes
		// unique to image 2 add their full share here.
		for (Integer nodeID : set22.keySet()) {
			if (set11.containsKey(nodeID)) {
			} else {
				Freq item2 = set22.get(nodeID);
				float a = item2.node.getWeight() * item2.freq / sum2;
				dist += a;
			}
		}

		System.out.printf("similarity:%.2f\n", 1000 - dist);

		return 1000 - dist;

	}

	/**
	 * Removes every feature that has another feature within Euclidean distance 100, modifying the
	 * caller's list in place; the list must be an `ArrayList` of SIFT features. After a removal,
	 * `i` is decremented so that the element that shifted into slot `i` is examined next. Of a
	 * close pair, the first one found is removed, and the survivor is kept because it no longer
	 * has a close partner.
	 */
	public static void featureFilter(List<ImFeature> feas) {
		if (feas == null)
			return;

		ArrayList<ImFeature> fs = (ArrayList<ImFeature>) feas;
		for (int i = 0; i < fs.size(); ++i) {
			ImFeature fea1 = (ImFeature) fs.get(i);
			for (int j = 0; j < fs.size(); ++j) {
				ImFeature fea2 = (ImFeature) fs.get(j);
				if (fea1 != fea2 && dist(((ImSiftFeature) fea1).getFeaDesc(), ((ImSiftFeature) fea2).getFeaDesc()) < 100) {
					fs.remove(i);
					--i;
					break;
				}
			}
		}
	}

	/**
	 * Jaccard similarity of the filtered MSER word sets. For example, {1,2,3} and {2,3,4} share 2
	 * of 4 distinct words, giving 0.5. Returns 0 when either file is missing.
	 */
	public static float similarity(String fileName1, String fileName2) {
		MSERExtractor ext = new MSERExtractor();

		File file1 = new File(fileName1);
		File file2 = new File(fileName2);
		if (!file1.exists() || !file2.exists())
			return 0;

		List<ImFeature> feas1 = ext.extract(new Image(FileUtil.fileToBytes(file1)));
		List<ImFeature> feas2 = ext.extract(new Image(FileUtil.fileToBytes(file2)));
		Set<Integer> set1 = new HashSet<Integer>();
		Set<Integer> set2 = new HashSet<Integer>();
		if (feas1 != null) {
			System.out.printf("Extract %d features for file %s\n", feas1.size(), file1.getAbsoluteFile());
			for (ImFeature fea : feas1) {
				int wordID = tree.lookup(((ImMserFeature) fea).getMserFea()).getNodeID();
				// Because `main` never calls `loadFreqs`, `freqs` stays all zero there, so with a
				// threshold of 100 every word passes.
				if (freqs[wordID] < freqThreshold) {
					set1.add(wordID);
				}
			}
		}
		if (feas2 != null) {
			for (ImFeature fea : feas2) {
				int wordID = tree.lookup(((ImMserFeature) fea).getMserFea()).getNodeID();
				if (freqs[wordID] < freqThreshold)
					set2.add(wordID);
			}
		}

		Set<Integer> intersect = new HashSet<Integer>();
		Set<Integer> union = new HashSet<Integer>();
		for (Integer id1 : set1) {
			if (set2.contains(id1)) {
				intersect.add(id1);
			}
		}
		union.addAll(set1);
		union.addAll(set2);

		float sim = intersect.size() / (float) (union.size());

		return sim;
	}

	/**
	 * Loops forever, reading pairs of file names and printing the unfiltered SIFT Jaccard
	 * similarity; a pair is skipped when either file is missing. A line without a comma makes the
	 * second `nextToken` throw, which ends the loop.
	 */
	public static void testManually() {
		SiftFeaExtractor ext = new SiftFeaExtractor();
		Scanner sc = new Scanner(System.in);
		while (true) {
			System.out.println("Please input two image files split by ','");
			String fileNames = sc.nextLine();
			StringTokenizer tk = new StringTokenizer(fileNames, ",", false);
			File file1 = new File(tk.nextToken());
			File file2 = new File(tk.nextToken());
			if (!file1.exists() || !file2.exists())
				continue;
			List<ImFeature> feas1 = ext.extract(new Image(FileUtil.fileToBytes(file1)));
			List<ImFeature> feas2 = ext.extract(new Image(FileUtil.fileToBytes(file2)));
			Set<Integer> set1 = new HashSet<Integer>();
			Set<Integer> set2 = new HashSet<Integer>();
			if (feas1 != null) {
				System.out.printf("Extract %d features for file %s\n", feas1.size(), file1.getAbsoluteFile());
				for (ImFeature fea : feas1) {
					int wordID = tree.lookup(((ImSiftFeature) fea).getFeaDesc()).getNodeID();
					set1.add(wordID);
				}
			}
			if (feas2 != null) {
				System.out.printf("Extract %d features for file %s\n", feas2.size(), file2.getAbsoluteFile());
				for (ImFeature fea : feas2) {
					int wordID = tree.lookup(((ImSiftFeature) fea).getFeaDesc()).getNodeID();
					set2.add(wordID);
				}
			}

			Set<Integer> intersect = new HashSet<Integer>();
			Set<Integer> union = new HashSet<Integer>();
			for (Integer id1 : set1) {
				if (set2.contains(id1)) {
					intersect.add(id1);
				}
			}
			union.addAll(set1);
			union.addAll(set2);
			System.out.printf("Similarity:%.2f", intersect.size() / (float) (union.size()));
		}
	}

	/**
	 * Compares query images numbered `startID` to `endID - 1` (variant `subID`) against the
	 * reference variant 0 of the same IDs, then prints the sorted similarities and the best match;
	 * `maxID` stays 0 when no similarity exceeds 0.
	 */
	public static void main(String[] args) throws IOException {
		System.out.println("please input dictFile freqFile startID endID subID threhold");

		DictTreeBuilder builder = new DictTreeBuilder();
		builder.loadDict("/Users/demo/treeDict.dict");
		tree = builder.getDictTree();
		// Leaves slack beyond the tree size so that word IDs read by `loadFreqs` stay in bounds.
		freqs = new int[tree.getTreeSize() + 100000];

		String queryImage = null;
		String compImage = null;

		int startID = 40;
		int endID = 48;
		int subID = 1;
		freqThreshold = 100;

		double[] sims = new double[endID - startID + 1];

		for (int i = startID; i < endID; ++i) {
			queryImage = String.format("/Users/demo/Desktop/books/b%d-%d.jpg", i, subID);
			System.out.printf("\nsearching for book:%d", i);
			float maxSim = 0;
			int maxID = 0;
			for (int j = startID; j < endID; ++j) {
				compImage = String.format("/Users/demo/Desktop/books/b%d-0.jpg", j);
				float sim = similarity(queryImage, compImage);
				// Negated so that the ascending `Arrays.sort` yields descending similarity; the
				// values are negated back when printed.
				sims[j - startID] = -1.0f * sim;
				if (maxSim < sim) {
					maxSim = sim;
					maxID = j;
				}
			}

			Arrays.sort(sims);
			for (int k = 0; k < sims.length; ++k) {
				System.out.printf("\n%d:%.4f", k, -1.0 * sims[k]);
			}

			System.out.printf("\nMatched book is:%d", maxID);

		}
	}
}
