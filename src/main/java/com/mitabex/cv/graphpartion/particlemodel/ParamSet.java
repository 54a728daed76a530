/*
 * Records the lam and lz of the PursuitableParticle attached to each backed-up GraphNode, keyed by
 * node, and later writes those values back into the same particle.
 */
package com.mitabex.cv.graphpartion.particlemodel;

import com.mitabex.cv.fpursuit.particle.PursuitableParticle;
import com.mitabex.cv.graphpartion.GraphNode;

import java.util.HashMap;

public class ParamSet
{
	HashMap<GraphNode, Double> lams = new HashMap<>();
	HashMap<GraphNode, Double> lzs = new HashMap<>();

	public void backup(GraphNode node)
	{
		PursuitableParticle particle = (PursuitableParticle) node.getAttached();
		lams.put(node, particle.getLam());
		lzs.put(node, particle.getLz());
	}

	/**
	 * Needs an earlier backup of the same node; a later backup of that node replaces the values
	 * stored before.
	 */
	public void restore(GraphNode node)
	{
		PursuitableParticle particle = (PursuitableParticle) node.getAttached();
		particle.setLam(lams.get(node));
		particle.setLz(lzs.get(node));
	}
}
