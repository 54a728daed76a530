/*
 * Scores how alike two images are by extracting SIFT features from each, hashing every descriptor
 * through a p-stable LSH keeper, and taking the Jaccard ratio of the two sets of hash keys.
 * similarity does this for two file names and returns the score, manualTest repeats it for pairs
 * typed on standard input, and main uses similarity to match each query image to its best
 * candidate. All of them read the static lshKeeper, which only main assigns, so calling the other
 * two before main fails with a NullPointerException.
 */
package com.midadex.isimilar.test;

import com.midadex.isimilar.Image;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.feature.ImSiftFeature;
import com.midadex.isimilar.feature.SiftFeaExtractor;
import com.midadex.isimilar.lsh.hash.pstable.PstableHashResult;
import com.midadex.isimilar.lsh.hash.pstable.PstableLSHKeeper;
import com.midadex.isimilar.util.BytesUtil;
import com.midadex.isimilar.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class LSHDictTester {

	static PstableLSHKeeper lshKeeper = null;

	
	/**
	 * Each thread gets its own MD5 instance, since MessageDigest is not thread-safe. If MD5 is
	 * unavailable the value is null and getKeyDigest fails on first use.
	 */
	private final static ThreadLocal<MessageDigest> MESSAGE_DIGEST = new ThreadLocal<MessageDigest>() {
		@Override
		protected MessageDigest initialValue() {
			try {
				return MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				return null;
			}
		}
	};
	
	/**
	 * Hashes the bucket number followed by each key element, each turned into bytes by BytesUtil.
	 * The buffer created for the bucket is reused for every element by writing at offset 0, and
	 * digest() both returns the hash and resets this thread's MD5 for the next call.
	 */
	private byte[] getKeyDigest(int bucket,int key[]){
		MessageDigest md = MESSAGE_DIGEST.get();
		byte[] buffer = BytesUtil.int2Bytes(bucket);
		md.update(buffer,0,buffer.length);
		for(int i:key){
			BytesUtil.int2Bytes(i, buffer, 0);
			md.update(buffer,0,buffer.length);
		}
		return md.digest();
	}
	
	/**
	 * 手动测试
	 */
	public static void manualTest(){

		// Orders key arrays lexicographically by content. The TreeSets need it because int[] uses
		// identity equality, so equal keys from different features would otherwise both be kept.
		// It reads o2 at every index of o1, so all keys are expected to share one length.
		final Comparator<int[]> comparator = new Comparator<int[]>(){
			@Override
			public int compare(int[] o1, int[] o2) {
				for(int i=0;i<o1.length;i++){
					if(o1[i] >o2[i]) return 1;
					else if(o1[i] < o2[i]) return -1;
				}
				return 0;
			}
		};
		
		Set<int[]> set1 = new TreeSet<int[]>(comparator);
		Set<int[]> set2 = new TreeSet<int[]>(comparator);

	
		SiftFeaExtractor extractor = new SiftFeaExtractor();
		
		Scanner scanner = new Scanner(System.in);

		while(true){
			System.out.println("Please input two image files split by \',\'");
			String fileNames = scanner.nextLine();
			StringTokenizer tk = new StringTokenizer(fileNames,",",false);
			
			// Each input line must contain a comma; with fewer than two tokens nextToken throws
			// NoSuchElementException, which propagates out of manualTest.
			File file1 = new File(tk.nextToken());
			File file2 = new File(tk.nextToken());
			
			// A missing file skips the pair and prompts again; the loop has no exit condition.
			if(!file1.exists() || !file2.exists()){
				continue;
			}
			
			// The same sets are reused across iterations, so they are emptied before each pair.
			set1.clear();set2.clear();
			
			List<ImFeature> features1 = extractor.extract(new Image(FileUtil.fileToBytes(file1)));
		
			List<ImFeature> features2 = extractor.extract(new Image(FileUtil.fileToBytes(file2)));
			if(features1 != null){
				System.out.printf("Extract %d features for file %s\n",features1.size(),file1.getAbsoluteFile());
				for(ImFeature imFeature:features1){
					// Every key returned for a descriptor is added, so one feature can contribute
					// several keys, and equal keys from different features collapse into one.
					PstableHashResult result = lshKeeper.getHashResult(((ImSiftFeature)imFeature).getFeaDesc());
					int[][] keys = result.keys();
					for(int i=0;i < keys.length;i++){
					    set1.add(keys[i]);
					}
				}
			}
			
			if(features2 != null){
				System.out.printf("Extract %d features for file %s\n",features2.size(),file2.getAbsoluteFile());
				for(ImFeature imFeature:features2){
					PstableHashResult result = lshKeeper.getHashResult(((ImSiftFeature)imFeature).getFeaDesc());
					
					int[][] keys = result.keys();
					for(int i=0;i < keys.length;i++){
						set2.add(keys[i]);
					}
				}
			}
			
			System.out.printf("\nset1 size:%d, set2 size:%d",set1.size(),set2.size());
			
			Set<int[]> intersect = new TreeSet<int[]>(comparator);
			Set<int[]> union = new TreeSet<int[]>(comparator);
			
			for(int[] id1:set1){
				if(set2.contains(id1)){
					intersect.add(id1);
				}
			}
			union.addAll(set1);
			union.addAll(set2);
			
			// If neither image yields any key, the union is empty and the float division gives
			// NaN.
			System.out.printf("Similarity:%.2f",(float)intersect.size()/union.size());
		}
	}
	
	/**
	 * Returns the Jaccard ratio of the two images' LSH key sets, or 0 when either file does not
	 * exist. Example: key sets {a,b,c} and {b,c,d} share 2 of 4 distinct keys, giving 0.5.
	 */
	public static float similarity(String fileName1,String fileName2){

		float similarity = 0;
		final Comparator<int[]> comparator = new Comparator<int[]>(){
			@Override
			public int compare(int[] o1, int[] o2) {
				for(int i=0;i<o1.length;i++){
					if(o1[i] >o2[i]) return 1;
					else if(o1[i] < o2[i]) return -1;
				}
				return 0;
			}
		};
		
		Set<int[]> set1 = new TreeSet<int[]>(comparator);
		Set<int[]> set2 = new TreeSet<int[]>(comparator);

	
		SiftFeaExtractor extractor = new SiftFeaExtractor();
		
		File file1 = new File(fileName1);
		File file2 = new File(fileName2);
		
		if(!file1.exists() || !file2.exists()){
			return 0;
		}
		
		set1.clear();set2.clear();
		
		List<ImFeature> features1 = extractor.extract(new Image(FileUtil.fileToBytes(file1)));
	
		List<ImFeature> features2 = extractor.extract(new Image(FileUtil.fileToBytes(file2)));
		if(features1 != null){
			System.out.printf("Extract %d features for file %s\n",features1.size(),file1.getAbsoluteFile());
			for(ImFeature imFeature:features1){
				PstableHashResult result = lshKeeper.getHashResult(((ImSiftFeature)imFeature).getFeaDesc());
				int[][] keys = result.keys();
				for(int i=0;i < keys.length;i++){
				    set1.add(keys[i]);
				}
			}
		}
		
		if(features2 != null){
			System.out.printf("Extract %d features for file %s\n",features2.size(),file2.getAbsoluteFile());
			for(ImFeature imFeature:features2){
				PstableHashResult result = lshKeeper.getHashResult(((ImSiftFeature)imFeature).getFeaDesc());
				
				int[][] keys = result.keys();
				for(int i=0;i < keys.length;i++){
					set2.add(keys[i]);
				}
			}
		}
		
		System.out.printf("\nset1 size:%d, set2 size:%d",set1.size(),set2.size());
		
		Set<int[]> intersect = new TreeSet<int[]>(comparator);
		Set<int[]> union = new TreeSet<int[]>(comparator);
		
		for(int[] id1:set1){
			if(set2.contains(id1)){
				intersect.add(id1);
			}
		}
		union.addAll(set1);
		union.addAll(set2);
		
		// Two empty key sets give 0/0 here too, which yields NaN rather than an exception.
		similarity = (float)intersect.size()/union.size();
		System.out.printf("Similarity is: %.4f\n",similarity);
		
		return similarity;
	}
	
	
	

	public static void main(String[] args) throws IOException {
		
		// With fewer than four arguments a fixed default keeper is built; otherwise the first four
		// arguments are parsed as integers and follow the dimension 128.
		if(args.length < 4)
			lshKeeper = new PstableLSHKeeper(128, 5.0, 10, 5,80.0);
		else{
			lshKeeper = new PstableLSHKeeper(128,Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]));
		}
        
        String queryImage = null;
        String compImage = null;

        // Each of 20 queries b<i>-1.jpg is scored against every candidate b<j>-0.jpg and the
        // highest score wins. Ties keep the earlier j, and if every score is 0 or NaN (NaN never
        // compares greater), matched stays 0. Relative names resolve against the working
        // directory.
        for (int i = 0; i < 20; i++) {
        	queryImage = String.format("b%d-1.jpg", i);
        	
        	System.out.println("searching for book " + i);
        	float similarityMax = 0;
        	int matched = 0;
	        for(int j=0;j<20;j++){
	        	compImage = String.format("b%d-0.jpg", j);
	        	
	        	float similarity = similarity(queryImage,compImage);
	        	if(similarityMax < similarity){
	        		similarityMax = similarity;
	        		matched = j;
	        	}
	        }
	        System.out.println("\nmatched book " + matched);
        }
	}
}
