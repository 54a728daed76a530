/*
 * Records the lam and lz of the PursuitablePatchFea attached to each backed-up GraphNode, keyed by
 * node, and later writes those values back into the same patch.
 */
package com.mitabex.cv.graphpartition.patchpartition;

import com.mitabex.cv.fpursuit.patch.PursuitablePatchFea;
import com.mitabex.cv.graphpartion.GraphNode;

import java.util.HashMap;

public class PatchModelParamSet
{
	HashMap<GraphNode, Double> lams = new HashMap<>();
	HashMap<GraphNode, Double> lzs = new HashMap<>();

	public void backup(GraphNode node)
	{
		PursuitablePatchFea patch = (PursuitablePatchFea) node.getAttached();
		lams.put(node, patch.getLam());
		lzs.put(node, patch.getLz());
	}

	/**
	 * Needs an earlier backup of the same node; a later backup of that node replaces the values
	 * stored before.
	 */
	public void restore(GraphNode node)
	{
		PursuitablePatchFea patch = (PursuitablePatchFea) node.getAttached();
		patch.setLam(lams.get(node));
		patch.setLz(lzs.get(node));
	}
}
