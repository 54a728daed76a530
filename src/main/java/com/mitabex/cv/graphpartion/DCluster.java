/*
 * Trains an SVM on this cluster's positive samples, given as indices into DClusterDriver's shared
 * static positive array, against all of DClusterDriver's negatives, then scores samples by index;
 * train must run before predictValue, since model starts null.
 */
package com.mitabex.cv.graphpartion;

import com.mitabex.cv.svm.SVMModel;
import com.mitabex.cv.svm.SVMTrainer;

import java.util.ArrayList;
import java.util.Iterator;

public class DCluster
{
	SVMModel model=null;
	ArrayList<Integer> posSamples=new ArrayList<Integer>();
	public void train()
	{
		SVMTrainer trainer=new SVMTrainer();
		double[][] posData=new double [this.posSamples.size()][];
		double [][] negData=DClusterDriver.negSamples;
		for (int i=0;i<posSamples.size();i++)
			posData[i]=DClusterDriver.posSamples[posSamples.get(i)];
		trainer.loadData(posData, negData);
		trainer.train();
		this.model=trainer.getModel();
	}
	
	public double predictValue(int sampleIndex)
	{
		
		return model.predictVal(DClusterDriver.posSamples[sampleIndex]);
	}
	public void addSample(int sample)
	{
		posSamples.add(sample);
	}
	public void removeSample(int sample)
	{
		// Removes every copy of the index, since addSample allows duplicates.
		for (Iterator<Integer> it=posSamples.iterator();it.hasNext();)
		{
			Integer one=it.next();
			if (one.equals(sample))
			{
				it.remove();
			}
				
		}
	}
}
