/*
 * Scores a proposed partition move and returns an acceptance probability capped at 1.
 * estimateAcceptProb multiplies four factors: a ratio of cut-edge "all off" probabilities, the
 * ratio of the b2a to the a2b assignment probability, an exponential of half the
 * configuration-probability difference, and an exponential penalty on the change in the number of
 * graphs. Each call overwrites statusBProb, while statusAProb keeps its last set value.
 */
package com.mitabex.cv.graphpartion;

import java.util.ArrayList;
import java.util.HashSet;

public class ProbEstimator {
	double beta=1000;//惩罚项
	double statusAProb=1.0;
	double statusBProb=1.0;
	public double getStatusAProb() {
		return statusAProb;
	}

	public void setStatusAProb(double statusAProb) {
		this.statusAProb = statusAProb;
	}

	public double getStatusBProb() {
		return statusBProb;
	}

	public void setStatusBProb(double statusBProb) {
		this.statusBProb = statusBProb;
	}

	/**
	 * 根据一系列接收状态下的图，确定每个图的运动子图的数量以及分类后对应类别下数据的分类
	 * 对每个运动图，根据不同参照系下的比对结果，各图配置的分布，确定0,1两类分布，确定整体分布
	 * 结构要整体比较好
	 * 具体的方差比较指标把握后续进行确定
	 * @param graphs
	 * @return
	 */
	public double estimateConfigProb(ArrayList<SGraph> graphs){
		double prob=0.5;
		//TODO 确定0，1，2阶的分布概率及当前率,根据当前条件独立确定后续概率
		//边切远留复用率,
		//计算方差成员大小
		return prob;
	}

	/**
	 * 确定A-》B情况下移动的概率，主要基于图的父子能否关系
	 * @param param
	 * @return
	 */
	public double a2bAssignProb(MoveParam param){
		//相对孤立则提高当前组合的概率
		ArrayList<SGraph> adjGraphs=new ArrayList<SGraph>();
		ArrayList<SGraph> inadjGraphs=new ArrayList<SGraph>();
		for(SGraph graph:param.statusA){
			if(param.V0.isAdjacent(graph)){
				adjGraphs.add(graph);
			}else{
				inadjGraphs.add(graph);
			}
		}
		//由当前连接情况对当前图进行分配，
		int adjs=adjGraphs.size();
		int inadjs=inadjGraphs.size();
		double p=0;
		// Example: 2 adjacent and 3 non-adjacent graphs give 1/(20+10+3)=1/33. Action 3 returns
		// 1/33, and any other action returns 10/33.
		p=1.0/(10*adjs+10+inadjs);
		if(param.action==2){
			return p*10;
		}else if(param.action==3){
			return p;
		}else{
			return p*10;
		}
	}

	public double b2aAssignProb(MoveParam param){
		//相对孤立则提高当前组合的概率
		ArrayList<SGraph> adjGraphs=new ArrayList<SGraph>();
		ArrayList<SGraph> inadjGraphs=new ArrayList<SGraph>();
		for(SGraph graph:param.statusB){
			if(param.V0.isAdjacent(graph)){
				adjGraphs.add(graph);
			}else{
				inadjGraphs.add(graph);
			}
		}
		//由当前连接情况对从父节点分割的配置进行重新分配
		int adjs=adjGraphs.size();
		int inadjs=inadjGraphs.size();
		double p=1.0/(10*adjs+10+inadjs);//如果找到后采用增强的方式
		double P=0;
		// V0.parent must be non-null. An empty parent, or a parent that V0 touches, gets the
		// tenfold weight.
		if(param.V0.parent.nodes.size()!=0){
			if(param.V0.isAdjacent(param.V0.parent)){
				P=p*10;
			}else{
				P=p;
			}
		}else{
			P=p*10;
		}
		return P;
	}
	
	/**
	 * 接收结果回调，当前不做处理
	 * @param param
	 * @param isAccepted
	 */
	public void accept(MoveParam param,boolean isAccepted){
	}
	/**
	 * 根据各个图的节点数估算方差
	 * @param statusB
	 * @return
	 */
	public double balance(ArrayList<SGraph> statusB) {
		double sum=0;
		for(SGraph g:statusB){
			sum+=g.nodes.size();
		}
		// Computes the population variance of the node counts. For example, sizes 2 and 4 give
		// mean 3 and variance 1.
		double ave=sum/statusB.size();
		sum=0;
		for(SGraph g:statusB){
			sum+=(g.nodes.size()-ave)*(g.nodes.size()-ave);
		}
		sum/=statusB.size();
		return sum;
	}
	
	//不同步骤产生不同的提议概率
	//TODO 根据不同的方式，产生不同的提议概率
	/**
	 * 根据A->B的转移方式确定接收概率
	 */
	public double estimateAcceptProb(MoveParam param){
		double accept=0;
		//计算B-A的参数a[最大边接收概率差]
		//1.分别计算边的概率剩余,attachedGraph-V0,
		HashSet<GraphNode> nodes1=new HashSet<GraphNode>();
		nodes1.addAll(param.attchedGraph.nodes);
		// These are the attached graph's nodes outside V0. They are wrapped in a throwaway SGraph
		// only so that getCut can test membership.
		nodes1.removeAll(param.V0.nodes);
		SGraph graph1=new SGraph();
		graph1.nodes=nodes1;
		ArrayList<GraphEdge> edges1=param.V0.getCut(graph1);//从V0 move 出来的边
		ArrayList<GraphEdge> edges2=param.V0.getCut(param.V0.parent);//从V0自身内部的边		
		// Each P is the product of (1-onProb) over its cut edges, which is the chance that all of
		// those edges are off. An empty cut leaves P at 1.
		double P1=1;
		double P2=1;
		for(GraphEdge e:edges1){
			P1*=(1-e.onProb);
		}
		for(GraphEdge e:edges2){
			P2*=(1-e.onProb);
		}
		System.out.printf("P1:%.4f,P2:%.4f\n",P1,P2);
		double a=P1/P2;
		//b2a的assign prob/a2b的assign prob,进行调整如果集团加入另一个做的父图的可能性相对较高则同样倾向于分开
		//分配的概率在两种情况下并不相同，具体是什么原因？形态检测中较小部分是孤立的
		//进而影响到原始的接受比例
		a*=b2aAssignProb(param)/a2bAssignProb(param);
		//计算B配置的一致性概率
		statusBProb=estimateConfigProb(param.statusB);
		double b=statusBProb-statusAProb;
		//AB我们取均值
		//区域配置节点B、区域配置节点A、区域配置边界B、区域配置节点A
		b/=2;
		double varB=balance(param.statusB);
		double varA=balance(param.statusA);
		double c=0;
		System.out.printf("\nb:%.4f a:%.4f,b:%.4f, varA:%.4f, varB:%.4f",b,statusAProb,statusBProb,varA,varB);
		// With beta 1000 the size term dominates. One more graph in B than in A gives exp(-1000),
		// which underflows to 0. One fewer gives infinity, and the min then caps accept at 1 when
		// the other factors are positive.
		accept=a*Math.pow(Math.E, b)*Math.pow(Math.E, beta*param.statusA.size()-beta*param.statusB.size())*Math.pow(Math.E, c);
		accept=Math.min(1.0, accept);
		return accept;
	}
}
