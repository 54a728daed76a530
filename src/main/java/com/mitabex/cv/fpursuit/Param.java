package com.mitabex.cv.fpursuit;

public class Param {
	public double lam, lz;
	public double gain; // 参数估计得到的结果
	public double exp; // resp expectation
	/**
	 * @return the lam
	 */
	public double getLam() {
		return lam;
	}
	/**
	 * @param lam the lam to set
	 */
	public void setLam(double lam) {
		this.lam = lam;
	}
	/**
	 * @return the lz
	 */
	public double getLz() {
		return lz;
	}
	/**
	 * @param lz the lz to set
	 */
	public void setLz(double lz) {
		this.lz = lz;
	}
	/**
	 * @return the gain
	 */
	public double getGain() {
		return gain;
	}
	/**
	 * @param gain the gain to set
	 */
	public void setGain(double gain) {
		this.gain = gain;
	}
	/**
	 * @return the exp
	 */
	public double getExp() {
		return exp;
	}
	/**
	 * @param exp the exp to set
	 */
	public void setExp(double exp) {
		this.exp = exp;
	}
	
	
}
