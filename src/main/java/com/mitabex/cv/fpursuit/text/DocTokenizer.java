/*
 * Turns one file into per-term counts. Each line is split on a fixed set of whitespace and
 * punctuation characters, and stop words from StoppingWords are dropped. The remaining tokens are
 * lowercased and counted, and the counts come back as TermFreq objects sorted by ascending count.
 * Filtering depends on StoppingWords.load having run first; with an empty set nothing is dropped.
 */
package com.mitabex.cv.fpursuit.text;

import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.FileUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;

public class DocTokenizer {
	ArrayList<TermFreq> tokenize(String fileName) throws IOException{
		HashMap<String,Integer> termFreqs = new HashMap<String,Integer>();
		ArrayList<TermFreq> freqArray = new ArrayList<TermFreq>();
		
		ArrayList<String> lines = FileUtility.loadLines(new Configuration(),fileName);
		for(String line:lines){
			StringTokenizer tokenizer = new StringTokenizer(line,"\n\t .,:<@>/\\!()\"*-?#;%$");
			while(tokenizer.hasMoreTokens()){
				String term = tokenizer.nextToken();
				// The check sees the token before lowercasing, so a token is removed only when a
				// stop-word entry matches its exact case.
				if(StoppingWords.isStoppingWord(term)){
					continue;
				}
				
				//keep the variations of a word as whole as possible
				term = term.toLowerCase();
				if(termFreqs.containsKey(term)){
					Integer freq = termFreqs.get(term);
					freq++;
					termFreqs.put(term, freq);
				}else{
					termFreqs.put(term, 1);
				}
			}
		}
		
		Iterator iter = termFreqs.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String,Integer> entry = (Map.Entry<String,Integer>)iter.next();
			TermFreq termFreq = new TermFreq();
			termFreq.term = entry.getKey();
			termFreq.freq = entry.getValue();
			freqArray.add(termFreq);
		}
		
		Collections.sort(freqArray);
		return freqArray;
	}
	
	
	public static void main(String[] args) throws IOException{
		DocTokenizer loader = new DocTokenizer();
		StoppingWords.load("/Users/example-user/stop-words.txt");
		DirVistor visitor = new DirVistor();
		ArrayList<TermFreq> freqs = loader.tokenize("/Users/example-user/Downloads/20_newsgroups/sci.crypt/14987");
		for(TermFreq termFreq:freqs){
			System.out.printf("\n%s %d",termFreq.term,termFreq.freq);
		}
	}
}
