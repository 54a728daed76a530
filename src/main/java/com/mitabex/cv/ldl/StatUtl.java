/*
 * Fits a single-threshold split to one feature's responses and scores it. loadResponse must run
 * first: it parses and sorts the positive and negative samples and records their range. calEps
 * tries evenly spaced thresholds, keeps the one with the lowest error from error, and calls stat
 * to derive lemda, z and gain. gain is added to rather than reset, so a reused instance needs it
 * zeroed, as main does.
 */
package com.mitabex.cv.ldl;

import com.mitabex.cv.utility.FileUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;

public class StatUtl {
	double[] sortedPosiFeas = null;
	double[] sortedNegaFeas = null;
	double eps = 0.0;
	double posAvg = 0.0;
	double negAvg = 0.0;
	double posAvgBest = 0.0;
	double negAvgBest = 0.0;
	double lemda = 0.0;
	double z = 0.0;
	double gain = 0.0;
	double errorRate = 0.0;
	int feaID = 0;
	int steps = 100;
	double maxFeaValue = -65535.0;
	double minFeaValue = 65535.0;
	public void calEps(){
		// Above any error that error returns for non-empty samples; only strictly lower errors
		// replace the best, so ties keep the lower threshold.
		double minError = 255.0;
		
		// E.g. range 0 to 10 gives thresholds 0.0 to 9.9; the maximum itself is not tried.
		double delta = (maxFeaValue - minFeaValue)/steps;
		for(int i=0; i< steps; i++){
			double threshold = minFeaValue + i*delta;
			double error = this.error(threshold);
			
			if(minError > error){
				if(minError < 0.3)
					System.out.println();
				minError = error;
				this.eps = threshold;
				this.posAvgBest = this.posAvg;
				this.negAvgBest = this.negAvg;
				this.errorRate = minError;
			}
		}
		// Keeps the log in stat finite when no negative, or every positive, falls below the
		// threshold.
		this.negAvgBest = Math.max(this.negAvgBest, 0.0001);
		this.posAvgBest = Math.min(this.posAvgBest, 0.9999);
		this.stat();
	}

	public void stat(){
		// E.g. posAvgBest 0.9 and negAvgBest 0.2 give lemda = ln 36 ≈ 3.5835 and z = 36*0.2 + 0.8
		// = 8.
		this.lemda = Math.log(posAvgBest*(1-negAvgBest)/ (negAvgBest*(1-posAvgBest)));
		this.z = Math.pow(Math.E, this.lemda)*this.negAvgBest + 1-this.negAvgBest;

		for(int i=0; i<this.sortedPosiFeas.length; i++){
			int response = 0;
			if(this.sortedPosiFeas[i] < this.eps){
				response=1;
			} else 
				response = 0;
			// With those values, each positive below eps adds about 1.5041 and every other
			// positive subtracts ln 8 ≈ 2.0794.
			this.gain += (this.lemda*response - Math.log(this.z)); 
		}
	}
	
	/**
	 * Each class is weighted half; e.g. positives {1,2,3}, negatives {4,5} and threshold 2.5 give
	 * 0.5*1/3 ≈ 0.1667. It also leaves posAvg and negAvg for calEps to read.
	 */
	public double error(double threshold){
		double posiErrors = 0.0;
		double negaErrors = 0.0;
		for(int i=0; i<sortedPosiFeas.length; i++){
			if(sortedPosiFeas[i] > threshold){
				posiErrors++;
			}
		}
		for(int i=0; i<sortedNegaFeas.length; i++){
			if(sortedNegaFeas[i] < threshold){
				negaErrors++;
			}
		}
		this.posAvg = 1.0- posiErrors/sortedPosiFeas.length;
		this.negAvg = negaErrors/sortedNegaFeas.length;
		return 0.5*posiErrors/sortedPosiFeas.length + 0.5*negaErrors/sortedNegaFeas.length;
	}

	/**
	 * E.g. "7,1,0.5,0,2.0" gives feaID 7, positives {0.5}, negatives {2.0} and range 0.5 to 2.0; a
	 * trailing lone token makes nextToken throw.
	 */
	public void loadResponse(String record){
		StringTokenizer tokenizer = new StringTokenizer(record, ",");
		
		int posiSamples = 0;
		int negaSamples = 0;
		
		ArrayList<Double> pos = new ArrayList<Double>();
		ArrayList<Double> neg = new ArrayList<Double>();
		this.maxFeaValue = -65535.0;
		this.minFeaValue = 65535.0;
		if(tokenizer.hasMoreTokens())
			this.feaID = Integer.parseInt(tokenizer.nextToken());
		while(tokenizer.hasMoreTokens()){
			String category = tokenizer.nextToken();
			String value = tokenizer.nextToken();
			
			boolean label =  Integer.parseInt(category) == 1 ?  true : false;
			double response = Float.parseFloat(value);
			if( response > this.maxFeaValue )
				this.maxFeaValue = response;
			if( response < this.minFeaValue)
				this.minFeaValue = response;
			
			if(label){
				posiSamples++;
				pos.add(response);
			}else {
				negaSamples++;
				neg.add(response);
			}
		}
		
		this.sortedPosiFeas = new double[pos.size()];
		this.sortedNegaFeas = new double[neg.size()];
		for(int i=0; i< pos.size(); i++)
			sortedPosiFeas[i] = pos.get(i);
		for(int i=0; i<neg.size(); i++)
			sortedNegaFeas[i] = neg.get(i);
		
		Arrays.sort(this.sortedPosiFeas);
		Arrays.sort(this.sortedNegaFeas);

	}
	public static void main(String[] args) throws IOException{
		ArrayList<String> lines = FileUtility.loadLines(new Configuration(), "/Users/sampleuser/Downloads/_detection_human_ldl2000.data_part-r-00017");
		StatUtl obj = new StatUtl();
		for(String line:lines){
			obj.gain = 0.0;
			obj.loadResponse(line);
			obj.calEps();
			System.out.printf("\nerror:%.4f,pos avg:%.4f, neg avg:%.4f, lemda:%.4f, z:%.4f gain:%.4f",obj.errorRate, obj.posAvgBest, obj.negAvgBest, obj.lemda, obj.z, obj.gain);
		}
	}
}
