/*
 * Turns image features into visual-word occurrences using a shared dictionary borrowed by file
 * name from the config. The constructor fails if the dictionary cannot be loaded, and close hands
 * it back. Before lookup, features can be thinned out so that near-duplicate vectors do not all
 * produce words.
 */
package com.midadex.isimilar.index;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.feature.ImVectorFeature;
import com.midadex.isimilar.util.BytesUtil;
import com.midadex.isimilar.util.NewInstanceException;
import com.midadex.isimilar.util.PrimitiveArrayUtil;

import java.util.ArrayList;
import java.util.List;

public class BowParserImpl implements BowParser {
	
	private static final String DICT_FILE_NAME = "isimilar.index.dict.file";
	
	private VWDict dict;
	private double threshold;
	
	public BowParserImpl(Config conf){
		String dictName = getDictFile(conf);
		dict = VWDict.borrowDict(dictName);
		if(dict == null){
			throw new NewInstanceException("load dict failed: " + dictName);
		}
		// With the default of Double.MAX_VALUE, prefilterFeatures returns the input list
		// unchanged.
		threshold = conf.getDouble("isimilar.index.feat.prefilter.threshold", Double.MAX_VALUE);
	}
	
	public static String getDictFile(Config conf){
		return conf.getProperty(DICT_FILE_NAME);
	}
	
	public static void setDictFile(String fileName, Config conf){
		conf.setProperty(DICT_FILE_NAME, fileName);
	}
	
	@Override
	public void close() {
		VWDict.returnDict(this.dict);
	}

	@Override
	public List<WordOccurence> getWordOccurence(List<ImFeature> features) {
		features = prefilterFeatures(features);
		ArrayList<WordOccurence> keys = new ArrayList<>(features.size());
		for(ImFeature feat : features){
			// Every feature must be an ImVectorFeature or the cast fails; features with no
			// matching word are dropped.
			VisWord vw = dict.getVisWord(((ImVectorFeature)feat).getFeatVector());
			if(vw != null){
				// The word id is stored as its byte encoding to form the key.
				keys.add(new WordOccurence(new WordKey(BytesUtil.int2Bytes(vw.getWordId())), feat));
			}
		}
		return keys;
	}
	
	public List<ImFeature> prefilterFeatures(List<ImFeature> feats){
		if(threshold == Double.MAX_VALUE){
			return feats;
		}
		List<ImFeature> results = new ArrayList<>(feats.size());
		for(int i = 0;i < feats.size();i++){
			boolean descriptive = true;
			Object vector = ((ImVectorFeature)feats.get(i)).getFeatVector();
			// A feature is kept only if no later feature lies closer than threshold, so of a group
			// of close vectors only the last one survives; the check compares every pair.
			for(int j = i + 1; j < feats.size(); j++){
				if(PrimitiveArrayUtil.euclidDistance(vector, ((ImVectorFeature)feats.get(j)).getFeatVector()) < threshold){
					descriptive = false;
					break;
				}
			}
			if(descriptive){
				results.add(feats.get(i));
			}
		}
		return results;
	}

}
