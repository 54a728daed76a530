/*
 * Holds an image's visual-word frequencies and turns them into 150-entry vectors indexed by word
 * ID, as raw counts or as counts divided by their total.
 */
package com.mitabex.cv.classification;

import com.mitabex.cv.dict.WordFreq;

import java.util.ArrayList;

/*
 * 图像的视觉词词频表示，可转换为以词ID为下标的向量。
 */
public class ImRepresentation {
	
	ArrayList<WordFreq> wordFreqs=new ArrayList<WordFreq>();
	int clusterID;
	public void addWords(ArrayList<WordFreq> words)
	{
		wordFreqs.addAll(words);
	}
	public ArrayList<WordFreq> getWordFreqs()
	{
		return wordFreqs;
	}
	public int getDim()
	{
		return 150;
	}
	public int[] getVector()
	{
		int[] vector=new int[150];
		
		for(WordFreq freq:wordFreqs)
		{
			// Every wordID must lie in 0 to 149, or the array write throws.
			vector[freq.wordID]=freq.freq;
		}
		
		return vector;
		
	}
	public double[] getNormalizedVector()
	{
		double[] vector=new double[150];
		double sum=0;
		for(WordFreq freq:wordFreqs)
		{
			vector[freq.wordID]=freq.freq;
			sum+=freq.freq;
		}
		// With no words, sum is 0 and every entry becomes NaN. A repeated ID keeps its last count
		// but adds all counts to sum, so word 3 at 2 then 5 gives 5/7.
		for(int i=0;i<150;i++)
		{
			vector[i]=vector[i]/sum;
		}
		return vector;
	}

}
