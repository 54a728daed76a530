package com.mitabex.inference.prob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Site {

	/* coordinate of the site */
	int row;
	int col;
	double observedVal = 0;
	/* list of neighbor */
	ArrayList<Neighbor> neighbors = new ArrayList<Neighbor>();
	/* per label: sum of incoming messages plus data cost */
	HashMap<Integer, Double> probTable = null;

	
	public void setProbTable(HashMap<Integer, Double> probTable) {
		this.probTable = probTable;
	}

	/**
	 * @brief Send message to every neighbor of this site
	 */
	public void sendMessage() {
		for (Neighbor neighbor : neighbors) {
			this.sendMsgToNeibor(neighbor);
		}
	}

	
	public double getObservedVal() {
		return observedVal;
	}
	public void setObservedVal(double observedVal) {
		this.observedVal = observedVal;
	}
	/**
	 * @brief send message to neigbor
	 * @param nei
	 */
	public void sendMsgToNeibor(Neighbor nei) {
		Site target = nei.getRemoteSite();
		HashMap<Integer , Double> probTable = new HashMap<Integer, Double>();
		for (int i = 0; i < MRF2DModel.LABELS; i++) {
			probTable.put(MRF2DModel.LABELSET[i], 0.0);
		}
		Message msgToSent = new Message(Message.MESSAGE_DIM);
		for (int i = 0; i < MRF2DModel.LABELS; i++) {

			int fq = MRF2DModel.LABELSET[i];
			double min = 1048575.0;
			for (int j = 0; j < MRF2DModel.LABELS; j++) {
				double costSum = 0;
				// calc probability of label j
				int label = MRF2DModel.LABELSET[j];
				double discontinueCost = 0;
				double dataCost = 0;
				double probSum = 0;
				for (Neighbor neighbor : this.neighbors) {
					// exclude target
					if (neighbor.getRemoteSite() != target) {
						Site siteJ = neighbor.getRemoteSite();
						Neighbor j2i = siteJ.getNeighbor(this);
						Message msg = j2i.getMsg();
						double prob = msg.getProb(label);
						probSum += prob;
					}
				}
				dataCost = Math.abs(label - this.observedVal);
				discontinueCost = Math.abs(fq - label);
				costSum = probSum + dataCost + discontinueCost;
				if (costSum < min) {
					min = costSum;
				}
			}
			msgToSent.setProb(fq, min);

		}

		// normalize
		msgToSent.normalize();
		nei.setMsg(msgToSent);
	}

	/**
	 * @brief get neighbor by site
	 * @param site
	 * @return
	 */
	public Neighbor getNeighbor(Site site) {
		for (Neighbor neighbor : neighbors) {
			if (neighbor.getRemoteSite() == site) {
				return neighbor;
			}
		}
		return null;
	}

	/**
	 * @brief add a site as neibor
	 * @param site
	 */
	public void addNeighbor(Site site) {
		Neighbor neibor = new Neighbor(site);
		this.neighbors.add(neibor);
	}

	/**
	 * @brief Get neighbors of the site
	 * @return
	 */
	public ArrayList<Neighbor> getNeighbors() {
		return neighbors;
	}

}
