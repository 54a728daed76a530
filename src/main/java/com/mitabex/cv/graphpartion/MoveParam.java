/*
 * Holds the inputs of one proposed move that ProbEstimator reads directly through package access:
 * an action code, the moved graph V0, the graphs it attaches to and comes from, and the graph
 * lists before (statusA) and after (statusB) the move.
 */
package com.mitabex.cv.graphpartion;

import java.util.ArrayList;

/**
 * 用于描述一次移动产生时所有相关参数
 *
 */
public class MoveParam {
	/**
	 * Action 3 makes a2bAssignProb return its base value; every other code returns ten times that
	 * value.
	 */
	int action=0;
	SGraph attchedGraph=null;
	SGraph fromGraph=null;
	SGraph V0=null;
	public int getAction() {
		return action;
	}
	public void setAction(int action) {
		this.action = action;
	}
	public SGraph getAttchedGraph() {
		return attchedGraph;
	}
	public void setAttchedGraph(SGraph attchedGraph) {
		this.attchedGraph = attchedGraph;
	}
	public SGraph getFromGraph() {
		return fromGraph;
	}
	public void setFromGraph(SGraph fromGraph) {
		this.fromGraph = fromGraph;
	}
	public SGraph getV0() {
		return V0;
	}
	public void setV0(SGraph v0) {
		V0 = v0;
	}
	public ArrayList<SGraph> getStatusA() {
		return statusA;
	}
	public void setStatusA(ArrayList<SGraph> statusA) {
		this.statusA = statusA;
	}
	public ArrayList<SGraph> getStatusB() {
		return statusB;
	}
	public void setStatusB(ArrayList<SGraph> statusB) {
		this.statusB = statusB;
	}
	ArrayList<SGraph> statusA=null;
	ArrayList<SGraph> statusB=null;
}
