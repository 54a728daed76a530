/*
 * Tabulates log Z and the expected response for one feature over a grid of lam values, using
 * weighted reference samples. It then picks the lam that matches the positive samples' mean
 * response and reports its gain. loadData fills posData and refData from one record, weights must
 * be set separately with no more entries than refData, and paramEstimate then fills lams, lzs and
 * respExps before calling estimate. The three table arrays hold 200 entries, so a lamIntervals
 * above 200 overruns them.
 */
package com.mitabex.cv.fpursuit;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class ParamEstimator {
	/*
	 * 1.input samples for each features, that is pos distribution and neg
	 * distribution
	 * 
	 * 2.set weights to negative instances--importance sampling
	 * 
	 * 3.given features and weights, estimate the lam corresponding log(Z) and
	 * reponse expectation
	 * 
	 * 4.generate a [lams, z, resp] table, given a response, the estimate model
	 * parameters
	 */

	public double lamLowBound = 0.0, lamUpBound = 10;

	public double[] lams = new double[200];

	public double[] lzs = new double[200]; // lz=log(Z(lam))
	public double[] respExps = new double[200];

	public double[] posData, refData, weights;

	public int feaID;

	/**
	 * The default grid step is (10 - 0) / 200 = 0.05, giving lam values 0, 0.05, ..., 9.95; the
	 * upper bound itself is never sampled.
	 */
	public int lamIntervals = 200;

	public double getLamLowBound() {
		return lamLowBound;
	}

	public void setLamLowBound(double lamLowBound) {
		this.lamLowBound = lamLowBound;
	}

	public double getLamUpBound() {
		return lamUpBound;
	}

	public void setLamUpBound(double lamUpBound) {
		this.lamUpBound = lamUpBound;
	}

	public double[] getLams() {
		return lams;
	}

	public void setLams(double[] lams) {
		this.lams = lams;
	}

	public double[] getLzs() {
		return lzs;
	}

	public void setLzs(double[] lzs) {
		this.lzs = lzs;
	}

	public double[] getRespExps() {
		return respExps;
	}

	public void setRespExps(double[] respExps) {
		this.respExps = respExps;
	}

	public double[] getPosData() {
		return posData;
	}

	public void setPosData(double[] posData) {
		this.posData = posData;
	}

	public double[] getRefData() {
		return refData;
	}

	public void setRefData(double[] refData) {
		this.refData = refData;
	}

	public double[] getWeights() {
		return weights;
	}

	public void setWeights(double[] weights) {
		this.weights = weights;
	}

	public int getFeaID() {
		return feaID;
	}

	public void setFeaID(int feaID) {
		this.feaID = feaID;
	}

	public int getLamIntervals() {
		return lamIntervals;
	}

	public void setLamIntervals(int lamIntervals) {
		this.lamIntervals = lamIntervals;
	}

	/**
	 * Expects feaID followed by category,value pairs: "7,1,0.4,0,0.2" gives feaID 7, posData {0.4}
	 * and refData {0.2}. Any category other than 1 counts as reference, and a category with no
	 * value after it makes nextToken throw NoSuchElementException.
	 */
	public void loadData(String record) {
		ArrayList<Double> posData = new ArrayList<Double>();
		ArrayList<Double> refData = new ArrayList<Double>();

		StringTokenizer tokenizer = new StringTokenizer(record, ",");
		boolean isPos;
		if (tokenizer.hasMoreTokens())
			feaID = Integer.parseInt(tokenizer.nextToken());
		while (tokenizer.hasMoreTokens()) {

			String category = tokenizer.nextToken();
			String value = tokenizer.nextToken();
			isPos = (Integer.parseInt(category) == 1) ? true : false;
			if (isPos) {
				posData.add(Double.parseDouble(value));
			} else {
				refData.add(Double.parseDouble(value));
			}
		}
		this.posData = new double[posData.size()];
		this.refData = new double[refData.size()];
		for (int i = 0; i < posData.size(); i++) {
			this.posData[i] = posData.get(i);
		}
		for (int i = 0; i < refData.size(); i++) {
			this.refData[i] = refData.get(i);
		}
	}

	/**
	 * Fills the table exactly as paramEstimate does, without the lookup.
	 */
	public void paramEstimate2() {
		double lamBinSize = (this.lamUpBound - this.lamLowBound) / lamIntervals;
		for (int i = 0; i < lamIntervals; i++) {
			double lam = this.lamLowBound + i * lamBinSize;
			Param param = paramEstimate(lam);
			lams[i] = lam;
			lzs[i] = param.lz;
			respExps[i] = param.exp;

		}
	}
	
	public Param paramEstimate() {
		double lamBinSize = (this.lamUpBound - this.lamLowBound) / lamIntervals;
		for (int i = 0; i < lamIntervals; i++) {
			double lam = this.lamLowBound + i * lamBinSize;
			Param param = paramEstimate(lam);
			lams[i] = lam;
			lzs[i] = param.lz;
			respExps[i] = param.exp;
		}
		
		// Mean of posData; an empty array gives 0/0 = NaN, after which estimate leaves lam and lz
		// at 0 and gain is NaN.
		double sum = 0;
		for (int i=0; i<posData.length; i++)
			sum += posData[i];
		sum /= posData.length;
		Param param = estimate(sum);
		
		return param;
	}

	public Param estimate(double avgResp) {
		Param param = new Param();

		// Takes the first index whose next entry is at least avgResp, assigning the lower end of
		// that bracket. With respExps 0.5, 0.8, 1.1 and avgResp 0.9, index 1 is chosen. Any mean
		// above the last entry falls back to the last lam.
		for (int i = 0; i < lamIntervals; i = i + 1) {
			double lowBound = respExps[i];
			double upBound = 0;
			if (i < lamIntervals - 1)
				upBound = respExps[i + 1];
			else
				upBound = 65535;
			if (avgResp <= lowBound) {
				param.lam = lams[i];
				param.lz = lzs[i];
				break;
			} else if ((avgResp > lowBound) && (avgResp <= upBound)) {
				param.lam = lams[i];
				param.lz = lzs[i];
				break;
			} else if ((avgResp > upBound) && (i == lamIntervals - 1)) {
				param.lam = lams[i];
				param.lz = lzs[i];
				break;
			}
		}
		// gain is lam times the mean minus log Z, which is the mean log-likelihood ratio of the
		// exponentially tilted model against the reference at that mean.
		param.gain = param.lam * avgResp - param.lz;
		param.exp = avgResp;
		return param;
	}

	/**
	 * Weighted Monte Carlo estimates: z is the mean of weights[j] * exp(lam * refData[j]), and the
	 * expectation is the mean of those same factors times refData[j], divided by z. With lam = 0
	 * and all weights equal to 1, z is 1, log Z is 0 and the expectation is the plain mean of
	 * refData.
	 */
	private Param paramEstimate(double lam) {
		Param param = new Param();
		double z = 0;
		for (int j = 0; j < weights.length; j++) {
			z += weights[j] * Math.pow(Math.E, lam * refData[j]);
		}
		z /= weights.length;
		param.setLz(Math.log(z));

		double resp = 0;
		for (int j = 0; j < weights.length; j++) {
			resp += 1 / z * weights[j] * Math.pow(Math.E, lam * refData[j])
					* refData[j];
		}
		param.setExp(resp / weights.length);
		return param;
	}
	
	/**
	 * Prints every entry of the arrays as lam,lz,exp groups, whatever lamIntervals is.
	 */
	public void print() {
		System.out.printf("\n");
		for (int i=0; i<lams.length; i++){
			System.out.printf("%.4f,%.4f,%.4f|", 
					lams[i], lzs[i], respExps[i]);
		}
	}
}
