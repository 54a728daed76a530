/*
 * Turns each image's vector features into hashed LSH words and buffers an inverted list from word
 * to image plus a per-image word count, both in one shared buffer. indexFeats drops near-duplicate
 * features, hashes the rest with the p-stable tables read from the configured dictionary, dedupes
 * the words and appends them to both writers. It reports when the buffer passes its threshold.
 * flush writes both writers under one sequence id, then clears the buffer.
 */
package com.midadex.isimilar.index;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.SimilarRuntime;
import com.midadex.isimilar.admin.Configurations;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.feature.ImVectorFeature;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.lsh.hash.pstable.LSHConfig;
import com.midadex.isimilar.lsh.hash.pstable.PstableHashResult;
import com.midadex.isimilar.lsh.hash.pstable.PstableLSHKeeper;
import com.midadex.isimilar.similarity.Vector;
import com.midadex.isimilar.util.BytesUtil;
import com.midadex.isimilar.util.PrimitiveArrayUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LshBasedIndexer extends UnitIndexer {
	/**
	 * Each thread gets its own MD5 instance, since a MessageDigest holds state between update and
	 * digest.
	 */
	private static final ThreadLocal<MessageDigest> MESSAGE_DIGEST = new ThreadLocal<MessageDigest>(){
		@Override
		protected MessageDigest initialValue() {
			try {
				return MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				return null;
			}
		}
	};

	public LshBasedIndexer(String field, Directory dir, Config conf) throws IOException {
		super(field, conf);
		// The buffer is at least 30 MB; with the 50 MB default, a flush is requested past 45 MB,
		// leaving 5 MB for the records of the image being indexed.
		int bufferSize = Math.max(Indexes.getUnitBufferSize(conf, 50*1024*1024), 30*1024*1024);
		flushThreshold = bufferSize - 5*1024*1024;
		inMemBuffer = FixedSizeBuffer.create(bufferSize);
		invertedWriter = new InvertedWriter(dir, field + ".inverted", inMemBuffer);
		wordCountWriter = new WordCountWriter(dir, field + ".wcnt", inMemBuffer);
		this.dir = dir;
		
		LSHConfig lshConfig = new LSHConfig();
		InputStream in = Configurations.openStream(Indexes.getDictFileName(conf));
		lshConfig.read(in);
		in.close();
		
		lshKeeper = new PstableLSHKeeper(lshConfig);
	}

	@Override
	public void close() throws IOException {
		invertedWriter.close();
		wordCountWriter.close();
	}

	@Override
	protected boolean indexFeats(long imageId, List<ImFeature> feats) throws IOException, SimilarException {
		// A feature is discarded if it lies closer than this Euclidean distance to a later feature
		// of the same image.
		double thresh = 100;
		Vector.VectorBuffer fv = new Vector.VectorBuffer();
		Set<WordKey> keys;
		// A set, so each word is posted once per image with an occurrence count of 1, and the
		// stored count is the number of distinct words.
		keys = new HashSet<WordKey>();
		for(ImFeature imFeature : prefilterFeatures(feats, thresh)){
			getLshKeys(PrimitiveArrayUtil.toVector(((ImVectorFeature)imFeature).getFeatVector(), fv), keys);
		}
		
		for(WordKey k : keys){
			invertedWriter.append(k.wordId(), imageId, (short)1);
		}
		wordCountWriter.append(imageId, keys.size());
		// True tells the caller that the buffer is nearly full and a flush is due.
		return inMemBuffer.size() > flushThreshold;
    }

	public static List<ImFeature> prefilterFeatures(List<ImFeature> feats, double thresh){
		List<ImFeature> results = new ArrayList<ImFeature>(feats.size());
		for(int i=0; i<feats.size(); ++i){
			final Object lv = ((ImVectorFeature)feats.get(i)).getFeatVector();
			boolean descriptive = true;
			// Only later features are compared, so of a close pair the last one survives; for
			// example, if A is within the threshold of C, A is dropped and C is kept.
			for(int j=i+1; j<feats.size(); ++j){
				final Object rv = ((ImVectorFeature)feats.get(j)).getFeatVector();
				if(PrimitiveArrayUtil.euclidDistance(lv, rv) < thresh){
					descriptive = false;
					break;
				}
			}
			if(descriptive){
				results.add(feats.get(i));
			}
		}
		if(SimilarRuntime.getRuntime().isVerbose())
			System.out.println("Discard feature count = " + (feats.size() - results.size()));
		return results;
	}
	
	private void getLshKeys(Vector.VectorBuffer v, Set<WordKey> keys){
		PstableHashResult rs = lshKeeper.getHashResult(v.getData(), 0, v.dim());
		if(rs == null)
			return;
		int[][] hashKeys = rs.keys();
			
		for(int i=0; i<hashKeys.length; ++i){
			// One word per hash table, so each feature adds at most as many words as there are
			// tables.
			keys.add(new WordKey(getKeyDigest(i, hashKeys[i])));
		}
	}
	
	private byte[] getKeyDigest(int bucket, int[] key){
		MessageDigest md = MESSAGE_DIGEST.get();
		// The table index is hashed first, so equal hash values from different tables give
		// different words.
		byte[] buffer = BytesUtil.int2Bytes(bucket);
		md.update(buffer, 0, buffer.length);
		
		for(int e : key){
			BytesUtil.int2Bytes(e, buffer, 0);
			md.update(buffer, 0, buffer.length);
		}
		
		return md.digest();
	}
	
	@Override
	protected void addIndex(Directory indexDir) throws IOException {
		String[] prefixs = new String[]{field() + ".inverted", field() + ".wcnt"};
		for(String prefix : prefixs){
			int startSeq = IndexFileWriter.getMinSeqId(dir, prefix);
			// With no existing files the copies are numbered -1, -2 and so on; with a minimum of 3
			// they get 2, 1, 0 and so on.
			if(startSeq == Integer.MAX_VALUE)
				startSeq = 0;
			// copied files get sequence ids below the existing ones
			for(String fileToCopy : IndexFileWriter.listFiles(indexDir, prefix))
				indexDir.copyTo(fileToCopy, dir, IndexFileWriter.getFileName(prefix, --startSeq));
		}
	}

	@Override
	protected boolean ckeckMerge(Directory dir) {
		return true;
	}

	@Override
	protected void flush(int seqId) throws IOException {
		// Both writers read the shared buffer, so it may only be cleared after both have flushed.
		invertedWriter.flush(seqId);
		wordCountWriter.flush(seqId);
		inMemBuffer.clear();
	}

	@Override
	protected void compact() throws IOException {
		invertedWriter.compact();
		wordCountWriter.compact();
	}

	private final InvertedWriter invertedWriter;
	private final WordCountWriter wordCountWriter;
	private final FixedSizeBuffer inMemBuffer;
	private final int flushThreshold;
	private final Directory dir;
	private final PstableLSHKeeper lshKeeper;
}
