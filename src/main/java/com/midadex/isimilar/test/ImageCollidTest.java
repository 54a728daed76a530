/*
 * Counts how often two images' nearby descriptors also collide under p-stable LSH. main reads an
 * LSH dictionary from HDFS into an LSHConfig, builds the keeper from it, downloads the two images
 * named by URL, and extracts SIFT features from each. checkCollid then compares every feature of
 * the first image with every feature of the second. The key helpers turn each hash result into MD5
 * digests wrapped in WordKey, so that common can count the keys both images share.
 */
package com.midadex.isimilar.test;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.Image;
import com.midadex.isimilar.feature.FeaExtractor;
import com.midadex.isimilar.feature.FeatureType;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.feature.ImVectorFeature;
import com.midadex.isimilar.index.WordKey;
import com.midadex.isimilar.lsh.hash.pstable.LSHConfig;
import com.midadex.isimilar.lsh.hash.pstable.PstableHashResult;
import com.midadex.isimilar.lsh.hash.pstable.PstableLSHKeeper;
import com.midadex.isimilar.similarity.Vector;
import com.midadex.isimilar.util.BytesUtil;
import com.midadex.isimilar.util.FileUtil;
import com.midadex.isimilar.util.PrimitiveArrayUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class ImageCollidTest{	
	public static void main(String[] args)throws Exception {
		Configuration hdfsConf = new Configuration();
		hdfsConf.set("hadoop.job.ugi", "appuser,supergroup");
		hdfsConf.set("fs.default.name", "hdfs://hadoop-master.example:54321");
		
		LSHConfig lshConfig = new LSHConfig();
		// The dictionary must be read into lshConfig before the keeper is built from it.
		InputStream in =FileSystem.get(hdfsConf).open(new Path("/iSimilar_v2/conf/books/sift_v1.dict"));
		lshConfig.read(in);
		in.close();
		PstableLSHKeeper lshKeeper = new PstableLSHKeeper(lshConfig);
		
		FeaExtractor extractor = FeatureType.SIFT.newExtractor(new Config(false));

		// Both arguments are required; with fewer, indexing args throws
		// ArrayIndexOutOfBoundsException.
		URL image1 = new URL(args[0]);
		URL image2 = new URL(args[1]);
		
		checkCollid(extractor.extract(new Image(inputStream2Array(image1.openStream()))), 
				extractor.extract(new Image(inputStream2Array(image2.openStream()))), lshKeeper);
	}
	
	/**
	 * Runs n×m distance checks, so 500 and 400 features mean 200000 comparisons. count holds the
	 * pairs with Euclidean distance below 150, and collidCount holds those of them whose hash
	 * results collide. Every feature must be an ImVectorFeature holding a double[].
	 */
	private static void checkCollid(List<ImFeature> feats1, List<ImFeature> feats2, PstableLSHKeeper lshKeeper)throws Exception{
		int collidCount = 0;
		int count = 0;
		for(ImFeature imFeature1:feats1){
			double[] v1 = (double[]) ((ImVectorFeature) imFeature1).getFeatVector();
			for(ImFeature imFeature2:feats2){
				double[] v2 = (double[]) ((ImVectorFeature) imFeature2).getFeatVector();
				if(PrimitiveArrayUtil.euclidDistance(v1, v2) < 150){
					++count;
					if(lshKeeper.getHashResult(v1).isCollided(lshKeeper.getHashResult(v2))){
						++collidCount;
					}
				}
			}
		}
		System.out.println("Count="+count);
		System.out.println("collidCount="+collidCount);
	}
	
	/**
	 * retainAll changes keySet1 in place, so the second size printed is the number of keys both
	 * images share.
	 */
	private static void common(List<ImFeature> feats1, List<ImFeature> feats2, PstableLSHKeeper lshKeeper)throws Exception {
	   Set<WordKey> keySet1 = feat2Keys(feats1, lshKeeper);
	   Set<WordKey> keySet2 = feat2Keys(feats2, lshKeeper);
	   System.out.println(keySet1.size());
	   keySet1.retainAll(keySet2);
	   System.out.println(keySet1.size());
	}
	
	private static byte[] inputStream2Array(InputStream in)throws IOException{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileUtil.inputStreamToOutputStream(in, out);
		in.close();
		return out.toByteArray();
	}
		
	private static Set<WordKey> feat2Keys(List<ImFeature> feats, PstableLSHKeeper lshKeeper)throws Exception{
		// A single buffer is passed to toVector for every feature rather than allocating one per
		// feature.
		Vector.VectorBuffer vector = new Vector.VectorBuffer();
		Set<WordKey> keys = new HashSet<WordKey>();
		for(ImFeature imFeature : feats){
			getLshKeys(PrimitiveArrayUtil.toVector(((ImVectorFeature) imFeature).getFeatVector(), vector), keys,lshKeeper);
		}
		
		return keys;
	}
	
	private static void getLshKeys(Vector.VectorBuffer v, Set<WordKey> keys, PstableLSHKeeper lshKeeper) throws Exception {
		PstableHashResult rs = lshKeeper.getHashResult(v.getData(), 0, v.dim());
		// A null hash result adds no keys for that feature.
		if (rs == null) {
			return;
		}
		int[][] hashKeys = rs.keys();
		for (int i = 0; i < hashKeys.length; i++) {
			// Putting the table index i into the digest means equal key arrays from different
			// tables give different WordKeys.
			keys.add(new WordKey(getKeyDigest(i, hashKeys[i])));
		}
	}
	
	private static byte[] getKeyDigest(int bucket, int[] key) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// The buffer is sized by the bucket's byte form and reused for each key int, so the digest
		// covers the bucket followed by every key value in order.
		byte[] buffer = BytesUtil.int2Bytes(bucket);
		md.update(buffer, 0, buffer.length);
		for (int i : key) {
			BytesUtil.int2Bytes(i, buffer, 0);
			md.update(buffer, 0, buffer.length);
		}
		return md.digest();
	}	
}
