/*
 * Estimates an exponential-family parameter for one feature against a reference set.
 * loadNegSamples or setRefData supplies the reference feature maps, and calRefDistribution
 * histograms the feature's scores over them. exp2lamTable tabulates the log-normalizer and the
 * expected score for a grid of lam values, and estimate picks the lam whose expected score
 * brackets an observed mean. The calls must run in that order, since each one reads arrays the
 * previous one fills.
 */
package com.mitabex.cv.fpursuit;

import com.mitabex.cv.utility.DirVistor;

import java.util.ArrayList;

public class FPursuiter {
	ArrayList<FeatureMap> refData = new ArrayList<FeatureMap>();
	double[] refProb = null;

	double lowBoundResp, upBoundResp; // 特征的取值范围
	double lamLowBound, lamUpBound; 
	int lamIntervals, probIntervals;
	double[] lam, exp, lz;
	
	public FPursuiter(double lowBoundResp, double upBoundResp, double lowBoundLam, 
			double upBoundLam, int probIntervals, int lamIntervals) {
		this.lowBoundResp = lowBoundResp;
		this.upBoundResp = upBoundResp;
		this.lamLowBound = lowBoundLam;
		this.lamUpBound = upBoundLam;
		this.probIntervals = probIntervals;
		this.lamIntervals = lamIntervals;
		
		
		this.refProb = new double[probIntervals];
		this.lam = new double[lamIntervals];
		this.exp = new double[lamIntervals];
		this.lz = new double[lamIntervals];
	}

	public void setRefData(ArrayList<FeatureMap> refData) {
		this.refData = refData;
	}
	
	public void loadNegSamples(String dirName, FeatureMapper mapper){
		ArrayList<String> fileNames = new ArrayList<String>();
		DirVistor.listImgFiles(dirName, fileNames);
		for (String fileName : fileNames){
			this.refData.add(mapper.map(fileName));
		}
	}
	
	public void calRefDistribution(Pursuitable fea){
		// Scores outside the range are clamped into the first or last bin: with range 0..10 and 20
		// bins, binSize is 0.5 and a score of 3.2 lands in bin 6. Dividing by binSize times the
		// sample count turns the counts into a density whose bin areas sum to 1, and an empty
		// refData gives NaN in every bin.
		double binSize = (upBoundResp - lowBoundResp)/probIntervals;
		java.util.Arrays.fill(this.refProb, 0);
		for (FeatureMap im: refData){
			double score = fea.score(im);
			int binNum = (int)Math.max(0, Math.min((score - lowBoundResp)/binSize, probIntervals-1));
			this.refProb[binNum] += 1;
		}
		for (int i=0; i<probIntervals; i++){
			this.refProb[i] /= binSize*refData.size();
		}
	}

	/**
	 * Each bin is represented by its lower edge. z approximates the integral of the reference
	 * density times exp(lam * resp), and exp[i] is the mean response under that tilted density.
	 */
	public void exp2lamTable(){
		double binSize = (upBoundResp - lowBoundResp) / probIntervals;
		double lamBinSize = (lamUpBound - lamLowBound) / lamIntervals;
		for (int i=0; i<lamIntervals; i++){
			double lam = lamLowBound + i*lamBinSize;
			this.lam[i] = lam;
			double z = 0;
			for (int j=0; j< probIntervals; j++){
				double resp = lowBoundResp + binSize*j;
				z += refProb[j] * binSize * Math.exp(lam*resp);			
			}
			lz[i] = Math.log(z);
			double sum = 0;
			for (int j=0; j< probIntervals; j++){
				double resp = lowBoundResp + binSize*j;
				sum += 1/z * refProb[j] * binSize* Math.exp(lam*resp) * resp;
			}
			exp[i] = sum;
		}
		
		for (int i=0; i<lamIntervals; i++){
		}
	}

	public Param estimate(double avgResp) {
		Param param = new Param();

		// Steps two entries at a time and takes lam[i] once avgResp is at or below exp[i+1], so
		// odd indices are reached only through the last-entry fallback. If avgResp is NaN or the
		// grid is empty, lam and lz stay 0.
		for (int i=0; i<lamIntervals; i=i+2){
			double lowBound = exp[i];
			double upBound = 0;
			if (i<lamIntervals-1) upBound = exp[i+1];
			else upBound = 65535;
			if (avgResp <= lowBound){
				param.lam = lam[i];
				param.lz = lz[i];
				break;
			} else if ((avgResp > lowBound) && (avgResp <= upBound)){
				param.lam = lam[i];
				param.lz = lz[i];
				break;
			}else if ((avgResp > upBound) && (i + 2 >= lamIntervals)){
				param.lam = lam[lamIntervals-1];
				param.lz = lz[lamIntervals-1];
				break;
			}	
		}
		
		System.out.printf("\nexpected lam:%.4f", param.lam);
		return param;
	}

}
