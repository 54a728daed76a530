/*
 * Builds synthetic four-dimensional, two-class data in which each positive has one coordinate
 * lifted above the shared uniform range. It then either trains and checks an SVM on that data,
 * writes it to a text file with one line per dimension, or scores it with a boosted classifier
 * loaded from disk. Each static method makes its own data with an unseeded Random, so results
 * change from run to run. svmTest stores one row per sample, while genSamples and test store one
 * row per dimension; main runs only svmTest.
 */
package com.mitabex.cv.test;

import com.mitabex.cv.LST.detector.BoostedClassifier;
import com.mitabex.cv.svm.SVMModel;
import com.mitabex.cv.svm.SVMTrainer;
import com.mitabex.cv.utility.FileUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;

public class BoostingSampleGenerator {
	
	/**
	 * Trains on one draw of the data, then draws a fresh set with the same layout, counts the
	 * positives the model labels -1, and prints that miss count.
	 */
	public static void svmTest(){
		int posSamples=1000;
		int negSamples=1000;
		int dim=4;
		
		double [][]posData=new double[posSamples][dim];
		double [][]negData=new double[negSamples][dim];
		
		Random rand=new Random();
		// j runs to negSamples for both arrays, so this relies on posSamples equalling negSamples;
		// every value starts uniform in [0,20).
		for(int i=0;i<dim;i++){
			for(int j=0;j<negSamples;j++){
				negData[j][i]=rand.nextDouble()*20;
				posData[j][i]=rand.nextDouble()*20;
			}
		}
		
		// Rows 0-249 get feature 0 in [20,40), rows 250-499 feature 1, rows 500-749 feature 2 and
		// rows 750-999 feature 3. The four blocks of 250 cover all 1000 positives, so each
		// positive has exactly one coordinate outside the negatives' range.
		for(int i=0;i<250;i++){
			posData[i][0]=20+rand.nextDouble()*20;
		}
		
		for(int i=0;i<250;i++){
			posData[250+i][1]=20+rand.nextDouble()*20;
		}
		
		for(int i=0;i<250;i++){
			posData[500+i][2]=20+rand.nextDouble()*20;
		}
		
		for(int i=0;i<250;i++){
			posData[750+i][3]=20+rand.nextDouble()*20;
		}
		
		SVMTrainer trainer=new SVMTrainer();
		trainer.loadData(posData, negData);
		trainer.train();
		SVMModel model=trainer.getModel();
		
		//pre test
		for(int i=0;i<dim;i++){
			for(int j=0;j<negSamples;j++){
				negData[j][i]=rand.nextDouble()*20;
				posData[j][i]=rand.nextDouble()*20;
			}
		}
		
		for(int i=0;i<250;i++){
			posData[i][0]=20+rand.nextDouble()*20;
		}
		
		for(int i=0;i<250;i++){
			posData[250+i][1]=20+rand.nextDouble()*20;
		}
		
		for(int i=0;i<250;i++){
			posData[500+i][2]=20+rand.nextDouble()*20;
		}
		
		for(int i=0;i<250;i++){
			posData[750+i][3]=20+rand.nextDouble()*20;
		}
		int count=0;
		for(int i=0;i<posSamples;i++){
			int label=model.predictLabel(posData[i]);
			if(label==-1)
				count++;
		}
		System.out.println(count);
	}
	
	/**
	 * Same layout as svmTest, but transposed to data[dimension][sample] and with lifted values in
	 * [100,120).
	 */
	public static void genSamples() throws IOException{
		int posSamples=1000;
		int negSamples=1000;
		int dim=4;
		
		double [][]posData=new double[dim][posSamples];
		double [][]negData=new double[dim][negSamples];
		
		Random rand=new Random();
		for(int i=0;i<dim;i++){
			for(int j=0;j<negSamples;j++){
				negData[i][j]=rand.nextDouble()*20;
				posData[i][j]=rand.nextDouble()*20;
			}
		}
		
		for(int i=0;i<250;i++){
			posData[0][i]=100+rand.nextDouble()*20;
		}
		
		for(int i=0;i<250;i++){
			posData[1][250+i]=100+rand.nextDouble()*20;
		}
		
		for(int i=0;i<250;i++){
			posData[2][500+i]=100+rand.nextDouble()*20;
		}
		
		for(int i=0;i<250;i++){
			posData[3][750+i]=100+rand.nextDouble()*20;
		}
		
		///saving to file
		ArrayList<String> lines=new ArrayList<String>();
		// Each line is the dimension index, then 1000 "1,value" pairs for positives, then 1000
		// "-1,value" pairs, the last with no trailing comma, e.g. "0,1,105.1234,...,-1,3.5000".
		for(int i=0;i<4;i++){
			String line=new String();
			line=line+String.format("%d,", i);
			for(int j=0;j<posSamples;j++){
				line=line+String.format("%d,%.4f,", 1,posData[i][j]);
			}
			for(int j=0;j<negSamples;j++){
				if(j!=negSamples-1)
					line=line+String.format("%d,%.4f,", -1,negData[i][j]);
				else
					line=line+String.format("%d,%.4f", -1,negData[i][j]);
			}
			System.out.println(line);
			lines.add(line);
		}
		Configuration conf=new Configuration();
		FileUtility.saveLinesToFile(conf, "/Users/jdoe/adaboost/boost-samples.data", lines);
	}
	
	/**
	 * Loads a boosted classifier, builds positives whose lifted blocks are swapped against
	 * genSamples (block 0 lifts dimension 1, block 1 dimension 0, block 2 dimension 3, block 3
	 * dimension 2), and counts positives classified false.
	 */
	public static void test(){
		BoostedClassifier classifier=new BoostedClassifier();
		classifier.load("/Users/jdoe/adaboost/final-classifier.data");
		int posSamples=1000;
		int negSamples=1000;
		int dim=4;
		
		double [][]posData=new double[dim][posSamples];
		double [][]negData=new double[dim][negSamples];
		Random rand=new Random();
		for(int i=0;i<dim;i++){
			for(int j=0;j<negSamples;j++){
				negData[i][j]=rand.nextDouble()*20;
				posData[i][j]=rand.nextDouble()*20;
			}
		}
		for(int i=0;i<250;i++){
			posData[1][i]=100+rand.nextDouble()*20;
		}
		
		for(int i=0;i<250;i++){
			posData[0][250+i]=100+rand.nextDouble()*20;
		}
		
		for(int i=0;i<250;i++){
			posData[3][500+i]=100+rand.nextDouble()*20;
		}
		
		for(int i=0;i<250;i++){
			posData[2][750+i]=100+rand.nextDouble()*20;
		}
		float []sample=new float[4];
		int count=0;
		// Collects column i across the four dimension rows into one float sample; the array is
		// reused for every sample.
		for(int i=0;i<1000;i++){
			for(int j=0;j<4;j++)
				sample[j]=(float)posData[j][i];
			boolean f=classifier.classify(sample);
			
			if(!f)	count++;
			System.out.println(f);
		}
		
		System.out.printf("\ntotal false:%d",count);			
	}
	
	
	public static void main(String[] args) throws IOException {	
		
		svmTest();
	}

}
