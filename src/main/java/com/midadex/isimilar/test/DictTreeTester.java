/*
 * Evaluates image matching with a SIFT vocabulary tree. main loads the tree and a word-frequency
 * table, then for each book ID in [startID, endID) compares b<i>-<subID>.jpg against every
 * b<j>-0.jpg. It prints the sorted scores and the best-scoring ID. The static fields tree, freqs
 * and freqThreshold must be set, as main does, before similarity, similarityNew or testManually
 * run. similarity scores the Jaccard overlap of rare leaf word IDs, similarityNew compares
 * weighted path-node histograms, and testManually scores unfiltered word sets read from console
 * input.
 */
package com.midadex.isimilar.test;

import com.midadex.isimilar.Image;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.feature.ImSiftFeature;
import com.midadex.isimilar.feature.SiftFeaExtractor;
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

public class DictTreeTester {

	/**
	 * Per-node tally for one image in similarityNew: the tree node and how many descriptor paths
	 * passed through it.
	 */
	public static class Freq {
		public DictNode node;
		public int freq;
		public float weight;
	}

	/**
	 * Indexed by word (node) ID; IDs absent from the frequency file keep the default 0.
	 */
	public static int[] freqs;
	public static int dictSize;
	/**
	 * In similarity, words whose frequency is at or above this value are left out as too common.
	 */
	public static int freqThreshold;

	public static DictTree tree;
	public static HashMap<Integer, Integer> stoppingList = new HashMap<Integer, Integer>();

	/**
	 * Reads id,freq lines into freqs[id]. Lines without a comma are skipped and extra tokens are
	 * ignored, and a repeated ID takes the later value. Non-numeric fields throw
	 * NumberFormatException, and an ID outside freqs throws ArrayIndexOutOfBoundsException, so
	 * freqs must be allocated first.
	 */
	public static void loadFreqs(String fileName) throws IOException {
		FileInputStream inputStream = new FileInputStream(new File(fileName));
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
		while (true) {
			String line = reader.readLine();
			if (line == null) {
				break;
			}
			if (!line.contains(",")) {
				continue;
			}
			StringTokenizer st = new StringTokenizer(line, ",", false);
			String idTxt = st.nextToken();
			String freqTxt = st.nextToken();
			int wordID = Integer.parseInt(idTxt);
			int freq = Integer.parseInt(freqTxt);
			freqs[wordID] = freq;
		}
	}

	/**
	 * Euclidean distance over desc1's length; desc2 must be at least as long.
	 */
	public static double dist(double[] desc1, double[] desc2) {
		double dist = 0.0;
		for (int i = 0; i < desc1.length; i++) {
			dist += (desc1[i] - desc2[i]) * (desc1[i] - desc2[i]);
		}
		return Math.sqrt(dist);
	}

	public static void index(String fileName) {
		SiftFeaExtractor extractor = new SiftFeaExtractor();
		File file = new File(fileName);
		if (!file.exists()) {
			return;
		}
		extractor.extract(new Image(FileUtil
				.fileToBytes(file)));

	}

	public static void findStoppingWords() {

	}

	/**
	 * For each image, counts how many feature paths pass through each tree node, keyed by node ID.
	 * Each histogram is divided by its weighted total (sum of weight × count), and the score is
	 * 1000 minus the L1 distance between them. Missing files return 0.
	 */
	public static float similarityNew(String fileName1, String fileName2) {
		SiftFeaExtractor extractor = new SiftFeaExtractor();
		File file1 = new File(fileName1);
		File file2 = new File(fileName2);
		if (!file1.exists() || !file2.exists()) {
			return 0;
		}
		List<ImFeature> features1 = extractor.extract(new Image(FileUtil
				.fileToBytes(file1)));
		List<ImFeature> features2 = extractor.extract(new Image(FileUtil
				.fileToBytes(file2)));

		Map<Integer, Freq> set11 = new HashMap<Integer, Freq>();
		Map<Integer, Freq> set22 = new HashMap<Integer, Freq>();

		ArrayList<DictNode> nodes = new ArrayList<DictNode>();
		if (features1 != null) {
			System.out.printf("Extract %d features for file %s\n",
					features1.size(), file1.getAbsoluteFile());
			for (ImFeature fea : features1) {
				tree.lookup(((ImSiftFeature) fea).getFeaDesc())
						.getNodeID();
				// nodes is shared across features and cleared first so only this feature's path is
				// counted.
				nodes.clear();
				tree.pathLookup(((ImSiftFeature) fea).getFeaDesc(), nodes);
				for (DictNode node : nodes) {
					Freq item = set11.get(node.getNodeID());
					if (item == null) {
						item = new Freq();
						item.node = node;
						item.freq = 1;
						set11.put(node.getNodeID(), item);
					} else {
						item.freq++;
					}
				}
			}
		}
		if (features2 != null) {
			System.out.printf("Extract %d features for file %s\n",
					features2.size(), file2.getAbsoluteFile());
			for (ImFeature fea : features2) {
				tree.lookup(((ImSiftFeature) fea).getFeaDesc())
						.getNodeID();
				nodes.clear();
				tree.pathLookup(((ImSiftFeature) fea).getFeaDesc(), nodes);
				for (DictNode node : nodes) {
					Freq item = set22.get(node.getNodeID());
					if (item == null) {
						item = new Freq();
						item.node = node;
						item.freq = 1;
						set22.put(node.getNodeID(), item);
					} else {
						item.freq++;
					}
				}
			}
		}

		// Weighted total for image 1; e.g. a weight-2 node seen 3 times and a weight-1 node seen 4
		// times give 2*3 + 1*4 = 10. When a map is empty, none of the loops below divide by its
		// total.
		float sum1 = 0;
		for (Integer key : set11.keySet()) {
			Freq item = set11.get(key);
			float weight = item.node.getWeight();
			int freq = item.freq;
			sum1 += freq * weight;
		}

		float sum2 = 0;
		for (Integer key : set22.keySet()) {
			Freq item = set22.get(key);
			float weight = item.node.getWeight();
			int freq = item.freq;
			sum2 += freq * weight;
		}

		// L1 distance between the normalized weighted node histograms
		float dist = 0;
		// With non-negative weights each normalized histogram sums to 1, so dist lies in 0..2 and
		// the score in 998..1000. E.g. image 1 with A:0.5, B:0.5 and image 2 with A:1.0 give 0.5 +
		// 0.5 = 1, score 999.
		for (Integer key : set11.keySet()) {
			if (set22.containsKey(key)) {
				Freq item1 = set11.get(key);
				Freq item2 = set22.get(key);
				float w1 = item1.node.getWeight() * item1.freq / sum1;
				float w2 = item2.node.getWeight() * item2.freq / sum2;
				dist += Math.abs(w1 - w2);
			} else {
				Freq item1 = set11.get(key);
				float w1 = item1.node.getWeight() * item1.freq / sum1;
				dist += w1;
			}
		}

		for (Integer key : set22.keySet()) {
			if (!set11.containsKey(key)) {
				Freq item2 = set22.get(key);
				float w2 = item2.node.getWeight() * item2.freq / sum2;
				dist += w2;
			}
		}
		System.out.printf("similarity:%.2f\n", 1000 - dist);
		return 1000 - dist;
	}

	// removes every feature lying within distance 100 of another feature
	public static void featureFilter(List<ImFeature> feas){
		// The list is changed in place and must really be an ArrayList, or the cast throws
		// ClassCastException.
		if(feas == null)return;
		ArrayList<ImFeature> features = (ArrayList<ImFeature>)feas; 
		double dist;
		for(int i=0;i<features.size();i++){
			ImFeature fea1 = features.get(i); 
			for(int j=0;j<features.size();j++){
				ImFeature fea2 = features.get(j);
				// Identity rather than equality, so two distinct features with identical
				// descriptors still count as close.
				if(fea1 == fea2)continue;
				dist  = dist(((ImSiftFeature)fea1).getFeaDesc(),((ImSiftFeature)fea2).getFeaDesc());
				if(dist<100.0){
					// Removal shifts later elements down; i-- and break make the outer loop
					// revisit index i, which now holds the next feature. Of two close features,
					// the one met first is removed and the other can survive.
					features.remove(i);
					i--;
					break;
				}
			}
		}
	}
	/**
	 * Intersection size over union size of the word-ID sets, after filtering near-duplicate
	 * features and dropping common words; e.g. {1,2,3} and {2,3,4} give 2/4 = 0.5. If both sets
	 * are empty, the float division 0/0 gives NaN. Missing files return 0.
	 */
	public static float similarity(String fileName1, String fileName2) {
		SiftFeaExtractor extractor = new SiftFeaExtractor();
		File file1 = new File(fileName1);
		File file2 = new File(fileName2);
		if (!file1.exists() || !file2.exists()) {
			return 0;
		}
		List<ImFeature> features1 = extractor.extract(new Image(FileUtil
				.fileToBytes(file1)));
		List<ImFeature> features2 = extractor.extract(new Image(FileUtil
				.fileToBytes(file2)));
		featureFilter(features1);
		featureFilter(features2);
		Set<Integer> set1 = new HashSet<Integer>();
		Set<Integer> set2 = new HashSet<Integer>();
		if (features1 != null) {
			for (ImFeature fea : features1) {
				int wordID = tree.lookup(((ImSiftFeature) fea).getFeaDesc())
						.getNodeID();
				// wordID must fall inside freqs; a word missing from the frequency file has 0 and
				// passes any positive threshold.
				if (freqs[wordID] < freqThreshold) {
					set1.add(wordID);
				}
			}
		}
		if (features2 != null) {
			for (ImFeature fea : features2) {
				int wordID = tree.lookup(((ImSiftFeature) fea).getFeaDesc())
						.getNodeID();
				if (freqs[wordID] < freqThreshold) {
					set2.add(wordID);
				}
			}
		}
		
		Set<Integer> intersect = new HashSet<Integer>();
		Set<Integer> union = new HashSet<Integer>();
		
		for(Integer id1:set1){
			if(set2.contains(id1)){
				intersect.add(id1);
			}
		}
		
		union.addAll(set1);
		union.addAll(set2);
		float sim = (float) intersect.size() / union.size();
		return sim;
	}

	/**
	 * Loops on console input without returning. It scores like similarity, but without
	 * featureFilter or the frequency cutoff, and prints the score. Input needs two comma-separated
	 * names; missing files bring the prompt back.
	 */
	public static void testManually() {
		SiftFeaExtractor extractor = new SiftFeaExtractor();
		Scanner scanner = new Scanner(System.in);
		while (true) {
			System.out
					.println("Please input two image files split by ','");
			String fileNames = scanner.nextLine();
			StringTokenizer tk = new StringTokenizer(fileNames, ",", false);
			File file1 = new File(tk.nextToken());
			File file2 = new File(tk.nextToken());

			if (!file1.exists() || !file2.exists()) {
				continue;
			}
			List<ImFeature> features1 = extractor.extract(new Image(FileUtil
					.fileToBytes(file1)));
			List<ImFeature> features2 = extractor.extract(new Image(FileUtil
					.fileToBytes(file2)));

			Set<Integer> set1 = new HashSet<Integer>();
			Set<Integer> set2 = new HashSet<Integer>();
			if (features1 != null) {
				System.out.printf("Extract %d features for file %s\n",
						features1.size(), file1.getAbsoluteFile());
				for (ImFeature fea : features1) {
					int wordID = tree.lookup(
							((ImSiftFeature) fea).getFeaDesc()).getNodeID();
					set1.add(wordID);
				}
			}
			if (features2 != null) {
				System.out.printf("Extract %d features for file %s\n",
						features2.size(), file2.getAbsoluteFile());
				for (ImFeature fea : features2) {
					int wordID = tree.lookup(
							((ImSiftFeature) fea).getFeaDesc()).getNodeID();
					set2.add(wordID);
				}
			}
			Set<Integer> intersect = new HashSet<Integer>();
			Set<Integer> union = new HashSet<Integer>();
			
			for(Integer id1:set1){
				if(set2.contains(id1)){
					intersect.add(id1);
				}
			}
			
			union.addAll(set1);
			union.addAll(set2);
			
			System.out.printf("Similarity:%.2f",(float)intersect.size()/union.size());
		}
	}

	/**
	 * Expects six arguments (dictionary file, frequency file, startID, exclusive endID, subID,
	 * threshold); fewer throw ArrayIndexOutOfBoundsException. Image names resolve against the
	 * working directory.
	 */
	public static void main(String[] args) throws IOException {
		System.out
				.println("please input dictFile freqFile startID endID subID threhold");
		DictTreeBuilder builder = new DictTreeBuilder();
		builder.loadDict(args[0]);
		tree = builder.getDictTree();
		// Extra 100000 slots beyond the tree size let word IDs up to that margin be stored.
		DictTreeTester.freqs = new int[tree.getTreeSize() + 100000];
		DictTreeTester.loadFreqs(args[1]);
		String queryImage = null, compImage = null;
		int startID = Integer.parseInt(args[2]);
		int endID = Integer.parseInt(args[3]);
		int subID = Integer.parseInt(args[4]);
		freqThreshold = Integer.parseInt(args[5]);

		float similarityMax;
		int matched;
		// Only indexes 0..endID-startID-1 are written, so the last slot keeps 0 and is sorted and
		// printed with the scores.
		double[] similarities = new double[endID - startID + 1];
		float similarity;

		for (int i = startID; i < endID; i++) {
			queryImage = String.format("b%d-%d.jpg", i, subID);
			System.out.printf("\nsearching for book:%d", i);
			similarityMax = 0;
			matched = 0;
			for (int j = startID; j < endID; j++) {
				compImage = String.format("b%d-0.jpg", j);
				similarity = similarity(queryImage, compImage);
				// negated so that the ascending sort lists the best matches first
				similarities[j - startID] = similarity * -1;
				// Strict < keeps the lowest j among ties, and a NaN score never wins. If no score
				// exceeds 0, matched stays 0.
				if (similarityMax < similarity) {
					similarityMax = similarity;
					matched = j;
				}
			}
			// E.g. scores 0.2 and 0.6 are stored as -0.2 and -0.6, sort to -0.6, -0.2 and print as
			// 0.6 then 0.2. The printed index is the rank, not the book ID.
			Arrays.sort(similarities);
			for (int j = 0; j < similarities.length; j++) {
				System.out.printf("\n%d:%.4f", j, -1 * similarities[j]);
			}
			System.out.printf("\nMatched book is:%d", matched);
		}
	}
}
