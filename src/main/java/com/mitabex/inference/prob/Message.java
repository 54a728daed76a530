package com.mitabex.inference.prob;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Message {

	public final static int MESSAGE_DIM = 255;

	/**
	 * Key is the label, value is the probability
	 */
	HashMap<Integer, Double> probTable = new HashMap<Integer, Double>();

	public Message(int labelSize) {
		for (int i = 0; i < labelSize; i++) {
			probTable.put(i, 0.0);
		}
		
	}

	/**
	 * @brief Get a probability given label
	 * @param label
	 * @return probability for label
	 */
	public double getProb(int label) {
		if (probTable.isEmpty()) {
			throw new RuntimeException("Message is empty");
		}
		return probTable.get(label);
	}

	/**
	 * @brief normalize the probability so the probabilities add up to one.
	 */
	public void normalize() {

		double sum = 0;
		double val = 0;
		Iterator iter = probTable.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, Double> entry = (Map.Entry<Integer, Double>) iter.next();
			val = entry.getValue().doubleValue();
			sum += val;
		}

		if (sum==0) {
			return;
		}
		iter = probTable.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, Double> entry = (Map.Entry<Integer, Double>) iter.next();
			int key = entry.getKey().intValue();
			val = entry.getValue().doubleValue();
			val = val / sum;
			entry.setValue(val);
		}
	}

	/**
	 * @brief Set a probability for a label
	 * @param label
	 *            Label
	 * @param prob
	 *            probability of the label
	 */
	public void setProb(int label, double prob) {
		probTable.put(label, prob);

	}
}
