/*
 * Builds an in-memory inverted index over a directory of documents whose file names are numeric
 * IDs. loadDocs lists the files and has DocTokenizer count the terms in each. It takes each
 * document's ID from the last path segment and merges the counts into a term → (docID → count)
 * map, also recording every ID and term seen. printInvertTable and printFreq only read that map,
 * so they show nothing until loadDocs has run. ProbModeller reads allTerms and getDocFreqs from
 * the same instance.
 */
package com.mitabex.cv.fpursuit.text;

import com.mitabex.cv.utility.DirVistor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;

public class DocTermTable {
	//store the doc ids that have been loaded
	HashSet<Integer> docIDs = new HashSet<Integer>();
	//sotre all the distinct words in the docs
	HashSet<String> allTerms = new HashSet<String>();
	
	//<term,<docID,freq>
	HashMap<String, HashMap<Integer, Integer>> invertTable = new HashMap<String, HashMap<Integer, Integer>>();
	
	public DocTermTable(){
		
	}
	
	public int getAvgFreqs(String term, ArrayList<Integer> docIDs){
		
		return 0;
	}
	
	public double calSim(int doc1ID, int doc2ID){
		
		
		return 0.0;
	}
	
	/**
	 * Returns the live inner map for the term, so a caller that changes it alters the index;
	 * returns null when the term was never loaded.
	 */
	HashMap<Integer, Integer> getDocFreqs(String term){
		if(invertTable.containsKey(term)){
			return invertTable.get(term);
		}
		
		return null;
	}
	
	
	/**
	 * Takes the last '/'-separated segment as the ID, e.g. ".../sci.crypt/14987" gives 14987; a
	 * non-numeric name or an empty string makes parseInt throw NumberFormatException.
	 */
	private int getDocID (String fileName){
		StringTokenizer tokenizer = new StringTokenizer(fileName,"/");
		String lastToken = null;
		while(tokenizer.hasMoreTokens()){
			lastToken = tokenizer.nextToken();
		}
		return Integer.parseInt(lastToken);
	}
	
	/**
	 * <term, <docid, freq>>
	 * */
	private void addToTable(int docID, ArrayList<TermFreq> termFreqs){
		// If a document is already listed under a term, its count is replaced rather than added
		// to, so a repeated ID keeps only the latest counts.
		for(TermFreq termFreq: termFreqs){
			allTerms.add(termFreq.term);
			if(invertTable.containsKey(termFreq.term)){
				HashMap<Integer,Integer> docFreqs = invertTable.get(termFreq.term);
				docFreqs.put(docID,termFreq.freq);
			}else{
				HashMap<Integer,Integer> docFreqs = new HashMap<Integer,Integer>();
				docFreqs.put(docID,termFreq.freq);
				invertTable.put(termFreq.term, docFreqs);
			}
		}
	}
	
	public void loadDocs(String dirName) throws IOException{
		ArrayList<String> fileNames = new ArrayList<String>();
		DirVistor.listAllFiles(new Configuration(), dirName, fileNames);
		for(String fileName:fileNames){
			// Skips macOS Finder metadata files, whose names are not numeric and would make
			// getDocID throw.
			if(fileName.contains(".DS_Store")){
				continue;
			}
			DocTokenizer docTokenizer = new DocTokenizer();
			ArrayList<TermFreq> termFreqs = docTokenizer.tokenize(fileName);
			//to get the docID
			//strip folder names --> file name
			int docID = this.getDocID(fileName);
			// A repeated ID only prints a notice; its counts still go through addToTable and
			// overwrite the earlier ones term by term.
			if(docIDs.contains(docID)){
				System.out.println("wo kao, conflict!!!!!");
			}else{
				docIDs.add(docID);
			}
			this.addToTable(docID, termFreqs);
		}
	}
	
	public void printInvertTable(){
		Iterator iter = invertTable.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String,HashMap<Integer,Integer>> entry = (Map.Entry<String,HashMap<Integer,Integer>>)iter.next();
			System.out.printf("\n%s ",entry.getKey());
			HashMap<Integer,Integer> docFreqs = entry.getValue();
			if(docFreqs != null){
				Iterator innerIter = docFreqs.entrySet().iterator();
				while(innerIter.hasNext()){
					Map.Entry<Integer,Integer> innerEntry = (Map.Entry<Integer,Integer>)innerIter.next();
					System.out.printf("<%d,%d> ",innerEntry.getKey(),innerEntry.getValue());
				}
			}
			
		}
	}
	
	public void prune(double threshold){
		
	}
	
	/**
	 * Averages each term's count over the documents containing it using integer division, e.g.
	 * counts 5 and 2 give 7/2 = 3. It then sorts ascending by that average and prints only terms
	 * above 3.
	 */
	public void printFreq(){
		ArrayList<TermFreq> termFreqs = new ArrayList<TermFreq>();
		Iterator iter = invertTable.entrySet().iterator();
		while(iter.hasNext()){
			TermFreq termFreq = new TermFreq();
			//averged freq
			int sum = 0;
			Map.Entry<String,HashMap<Integer,Integer>> entry = (Map.Entry<String,HashMap<Integer,Integer>>)iter.next();
			termFreq.term = entry.getKey();
			HashMap<Integer,Integer> docFreqs = entry.getValue();
			if(docFreqs != null){
				Iterator innerIter = docFreqs.entrySet().iterator();
				while(innerIter.hasNext()){
					Map.Entry<Integer,Integer> innerEntry = (Map.Entry<Integer,Integer>)innerIter.next();
					sum += innerEntry.getValue();
				}
			}
			sum = (int)(sum / docFreqs.size());
			
			termFreq.freq = sum;
			
			termFreqs.add(termFreq);
		}
		Collections.sort(termFreqs);
		for(int i = 0; i< termFreqs.size();i++){
			TermFreq termFreq=termFreqs.get(i);
			if(termFreq.freq > 3){
				System.out.printf("\n%s:%d",termFreq.term,termFreq.freq);
			}
			
		}
	}
	
	public static void main(String[] args) throws IOException{
		DocTermTable table = new DocTermTable();
		table.loadDocs("/Volumes/Macintosh HD 2/PhD/Dataset/20_newsgroups/talk.politics.guns/");
		table.printFreq();
	}
}
