/*
 * Fits one ParamEstimator per term from the document counts held by a DocTermTable. The fitted
 * lams, lzs and respExps arrays are written to a comma-separated text file, which loadModel can
 * read back to answer queries. loadDocTermTable must run before saveParams for there to be
 * anything to save; loadModel fills the same estimators map instead. After either,
 * estimate(String,int) prints the parameters for a term and count. main loads a model and then
 * loops forever on standard-input lines of the form term,freq.
 */
package com.mitabex.cv.fpursuit.text;

import com.mitabex.cv.fpursuit.Param;
import com.mitabex.cv.fpursuit.ParamEstimator;
import com.mitabex.cv.utility.FileUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;

public class ProbModeller {
	final static int FREQ_BOUND = 10;
	
	DocTermTable table = null;
	HashMap<String,ParamEstimator> estimators = new HashMap<String,ParamEstimator>();
	/**
	 * Sets the size of weights and refData, so a term can appear in at most this many documents
	 * before its index runs past refData's end.
	 */
	int docNum = 19000;
	double [] weights = new double [docNum];
	double [] refData = new double [docNum];
	
	public ProbModeller(){
		
	}
	
	public void loadDocTermTable(DocTermTable table){
		this.table = table;
		// Every document gets weight 1, and this same array is handed to each estimator.
		for(int i = 0 ; i<weights.length ; i++){
			weights[i] = 1;
		}
		int terms = 0; 
		for(String term: table.allTerms){
			terms++;
			// Stops once more than 500000 terms have been visited; HashSet iteration order decides
			// which terms are kept.
			if(terms > 500000){
				break;
			}
			
			System.out.printf("\n%s",term);
			// refData is shared across terms, so it is zeroed first; slots past the term's
			// document count stay 0.
			for(int j=0;j<refData.length;j++){
				refData[j] = 0;
			}
			HashMap<Integer,Integer> docFreqs = table.getDocFreqs(term);
			if(docFreqs != null){
				ParamEstimator estim = new ParamEstimator();
				estim.setWeights(weights);
				Iterator iter = docFreqs.entrySet().iterator();
				int index = 0;
				while(iter.hasNext()){
					Map.Entry<Integer,Integer> entry = (Map.Entry<Integer,Integer>)iter.next();
					// The squash below equals FREQ_BOUND·tanh(freq/FREQ_BOUND): freq 0 gives 0,
					// freq 5 gives about 4.62, and large counts approach 10.
					double freq = entry.getValue();
					// squash the frequency into [0, FREQ_BOUND)
					refData[index++] = FREQ_BOUND * ((double)2/(1+Math.exp(-2 * freq / FREQ_BOUND)) - 1);
					
					System.out.printf(" %d",entry.getValue());
				}
				
				estim.setRefData(refData);
				estim.paramEstimate2();
				
				estimators.put(term, estim);
			}
		}
	}
	
	
	public void saveParams(String fileName) throws IOException{
		Iterator iter = estimators.entrySet().iterator();
		 int index = 0;
		 ArrayList<String> lines = new ArrayList<String>();
		 while(iter.hasNext()){
			 String line = "";
			 Map.Entry<String,ParamEstimator> entry = (Map.Entry<String,ParamEstimator>)iter.next();
			 ParamEstimator param = entry.getValue();
			 // Each line holds the term, the number of intervals, then one lam,lz,respExp triple
			 // per interval at four decimals; loadModel parses this same layout.
			 line += String.format("%s,%d", entry.getKey(),param.lzs.length);
			 for(int i=0;i<param.lzs.length;i++){
				 line += String.format(",%.4f,%.4f,%.4f",param.lams[i],param.lzs[i],param.respExps[i]);
			 }
			 lines.add(line);
		 }
		
		FileUtility.saveLinesToFile(new Configuration(), fileName, lines);
	}
	
	public void estimate(ArrayList<Integer> docIDs){
		
	}
	
	public void estimate(String token, int freq){
		ParamEstimator esti = estimators.get(token);
		// Unknown terms print nothing.
		if(esti != null){
			Param param = esti.estimate(freq);
			System.out.printf("\nlam:%.4f,lz:%.4f,gain:%.4f",param.lam,param.lz,param.gain);
		}
	}
	
	public void loadModel(String fileName) throws IOException{
		ArrayList<String> lines = FileUtility.loadLines(new Configuration(), fileName);
		for(String line:lines){
			StringTokenizer tokenizer = new StringTokenizer(line,",");
			String term = tokenizer.nextToken();
			// The interval count says how many triples follow; a line with fewer tokens makes
			// nextToken throw NoSuchElementException.
			int intervals = Integer.parseInt(tokenizer.nextToken());
			ParamEstimator param = new ParamEstimator();
			for(int i=0;i<intervals;i++){
				param.lams[i] = Double.parseDouble(tokenizer.nextToken());
				param.lzs[i] = Double.parseDouble(tokenizer.nextToken());
				param.respExps[i] = Double.parseDouble(tokenizer.nextToken());
			}
			estimators.put(term, param);
		}
	}

	public static void main(String[] args) throws IOException{
		DocTermTable table = new DocTermTable();
		table.loadDocs("/Volumes/Macintosh HD 2/PhD/Dataset/20_newsgroups/");
		
		ProbModeller modeller = new ProbModeller();
		modeller.loadModel("/Users/example-user/param.txt");
		for(;;){
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			String input = br.readLine();
			StringTokenizer tokenizer = new StringTokenizer(input,",");
			String term = tokenizer.nextToken();
			int freq = Integer.parseInt(tokenizer.nextToken());
			modeller.estimate(term,freq);
		}
	}
}
