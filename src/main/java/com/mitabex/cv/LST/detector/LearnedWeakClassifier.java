package com.mitabex.cv.LST.detector;

/**
 * a decision stump learned by boosting, one line "feaID,weight,sign,threshold"
 * of a classifier file: it votes 1 when sign*value &lt; sign*threshold
 */
public class LearnedWeakClassifier {
	int feaID;
	float weight;
	int sign;
	float threshold;

	public void setFeaID(int feaID) {
		this.feaID = feaID;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public void setSign(int sign) {
		this.sign = sign;
	}

	public void setThreshold(float threshold) {
		this.threshold = threshold;
	}

	/**
	 * @param value
	 *            the value of feature feaID
	 * @return 1 if the stump votes positive, 0 otherwise
	 */
	public int classify(float value) {
		if (sign * value < sign * threshold)
			return 1;
		return 0;
	}
}
