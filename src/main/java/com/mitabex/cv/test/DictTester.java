/*
 * Extracts SIFT descriptors from an image whose path is read from standard input and maps each
 * descriptor to a visual word in two dictionaries loaded from local files. It prints both word ids
 * and the descriptor's distance to the first dictionary's word. loadDict must run before test; a
 * load failure is only printed and leaves seqDict null.
 */
package com.mitabex.cv.test;

import com.mitabex.cv.dict.SeqDict;
import com.midadex.isimilar.Image;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.feature.ImSiftFeature;
import com.midadex.isimilar.feature.SiftFeaExtractor;
import com.midadex.isimilar.index.SimpDict;
import com.midadex.isimilar.index.VisWord;
import com.midadex.isimilar.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DictTester {
	SeqDict seqDict=null;
	SimpDict lshDict=new SimpDict();

	/**
	 * Euclidean distance that runs over fea1's length, so fea2 must be at least as long.
	 */
	double L2Dist(double [] fea1,double []fea2){
		double sum=0;
		for(int i=0;i<fea1.length;i++){
			sum+=(fea1[i]-fea2[i])*(fea1[i]-fea2[i]);
		}
		return Math.sqrt(sum);
	}
	
	public void loadDict(){
		try {		
			lshDict.load(new FileInputStream(new File("/home/cloudadmin/projects/bow/randDict1K.data")));
			seqDict=SeqDict.createDict(new FileInputStream(new File("/home/cloudadmin/projects/bow/sift-100000.dict")));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	public void test(String fileName){
		SiftFeaExtractor extractor=new SiftFeaExtractor();
		List<ImFeature> feas=extractor.extract(new Image(FileUtil.fileToBytes(new File(fileName))));
		Map<Integer, Integer> wordsMap = new HashMap<Integer, Integer>();
		
		int missed=0;
		for(ImFeature fea:feas){
			ImSiftFeature siftFea=(ImSiftFeature)fea;

			double []feaVector=siftFea.getFeaDesc();
			VisWord word=lshDict.getVisWord(feaVector);
			int wordID2=seqDict.getWordID(feaVector);
			// A descriptor counts as missed unless the lshDict id is exactly one more than the
			// seqDict id.
			int temp=word.getWordId()-wordID2;
			if(temp!=1)
				missed++;
			System.out.printf("wordID1:%d,wordID2:%d dist:%.4f\n", word.getWordId(),wordID2,L2Dist(word.get(),feaVector));
		}
		System.out.printf("\ntotal:%d,missed:%d",feas.size(),missed);		
	}
	
	public static void main(String[] args) throws IOException {	
		DictTester tester=new DictTester();
		tester.loadDict();
		// Loops without end, wrapping a new reader around System.in on each pass and testing one
		// file name per line.
		while(true){
			BufferedReader reader=new BufferedReader(new InputStreamReader(System.in)); 
			String fileName=reader.readLine();
			tester.test(fileName);	
		}
		
	}

}
