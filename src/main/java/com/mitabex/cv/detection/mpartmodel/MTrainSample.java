/*
 * Holds one training window over a HOG feature map for a multi-part model, either positive or
 * negative. It stores the window bounds in the map, the location and type chosen for each part,
 * and per-part score and vote-trace arrays. allocateRes must run after the window bounds are set,
 * because the array sizes come from getFeaMapRows and getFeaMapCols. releaseRes drops those
 * arrays. getPartFeature flattens the cells a part covers into one vector, either at a given point
 * or at the part's stored best location.
 */
package com.mitabex.cv.detection.mpartmodel;

import com.mitabex.cv.detection.partmodel.FeatureMapExt;

/**
 * 训练样本,可能代表正，也可能代表负样本
 */
public class MTrainSample {
	/**
	 * 特征图
	 */
	FeatureMapExt feaMap = null;
	/**
	 * Bounds are inclusive, so top 3 and bottom 7 give 5 rows.
	 */
	public int getFeaMapRows()
	{
		return bottobomInFeaMap - topInFeaMap + 1;
	}
	/**
	 * 设置根模板的位置
	 * @param x
	 * @param y
	 */
	public void setRootLoc(int x,int y)
	{
		// Index 0 holds the root part's location.
		bestPartLocXInWin[0] = x;
		bestPartLocYInWin[0] = y;
	}
	public int getFeaMapCols()
	{
		return rightInFeaMap - leftInFeaMap + 1;
	}
	/**
	 * 特征图检测窗口中的坐标
	 */
	int topInFeaMap;
	int bottobomInFeaMap;
	int leftInFeaMap;
	int rightInFeaMap;
	boolean isPositive = false;

	/**
	 * 得分
	 */
	double scoreMap[][][][];// partid,type,row,col

	/**
	 * 子部件投票--》父节点
	 */
	int voteTraceChildType[][][][][];
	int voteTraceChildLocX[][][][][];
	int voteTraceChildLocY[][][][][];
	/**
	 * 部件相对窗口的位置，训练中就是标注的位置
	 */
	int bestPartLocXInWin[];
	int bestPartLocYInWin[];
	int bestType[];
	
	
	/**
	 * 构造函数
	 */
	
	public MTrainSample(int partNum)
	{
		bestPartLocXInWin = new int[partNum];
		bestPartLocYInWin = new int[partNum];
		bestType = new int[partNum];
	}
	/**
	 * 为每个部件的2个type分配ROW*COL的得分和投票追踪数组
	 */
	public void allocateRes(MObjectModel objModel)
	{
		int rows = getFeaMapRows();
		int cols = getFeaMapCols();
		// Each part has two types, and scores are indexed by part, type, then row and column
		// relative to the window.
		scoreMap = new double[objModel.partNum][2][rows][cols];
		// Vote traces add the child part index before row and column, so their size grows with
		// partNum squared times the window area.
		voteTraceChildType = new int[objModel.partNum][2][objModel.partNum][rows][cols];
		voteTraceChildLocX = new int[objModel.partNum][2][objModel.partNum][rows][cols];
		voteTraceChildLocY = new int[objModel.partNum][2][objModel.partNum][rows][cols];
	}
	public void reset(MObjectModel objModel)
	{
		int rows = getFeaMapRows();
		int cols = getFeaMapCols();
		// Only the score map is cleared here, and it must already exist from allocateRes.
		for(int i = 0;i < scoreMap.length;i++)
			for(int j = 0;j < scoreMap[0].length;j++)
				for(int k = 0;k < scoreMap[0][0].length;k++)
					for(int m = 0;m < scoreMap[0][0][0].length;m++)
						scoreMap[i][j][k][m] = 0.0;		
	}
	public void releaseRes()
	{
		scoreMap = null;
		voteTraceChildType = null;
		voteTraceChildLocX = null;
		voteTraceChildLocY = null;
		
	}
	
	public int getPartLocX(int partID)
	{
		return bestPartLocXInWin[partID];
	}
	public int getPartLocY(int partID)
	{
		return bestPartLocYInWin[partID];
	}
	
	
	/**
	 * Returns true when the point keeps a one-cell margin beyond the part's extents; for example,
	 * 20 columns with leftCells 2 and rightCells 3 allow x from 3 to 15.
	 */
	boolean boundCheck(MPart part,int xInMap,int yInMap)
	{
		//判断部件是否越界
		int topInMap = 1 + part.topCells;
		int bottomInMap = getFeaMapRows()-2- part.bottomCells;
		int leftInMap =1+ part.leftCells;
		int rightInMap = getFeaMapCols()-2- part.rightCells;
		if(xInMap < leftInMap || xInMap > rightInMap || yInMap < topInMap || yInMap > bottomInMap)
		{
			return false;
		}
		else {
			return true;
		}
	}
	/**
	 * 返回某个点位置的部件的特征向量
	 * @param part
	 * @param xInMap 部件在map中的位置
	 * @param yInMap
	 * @return
	 */
	public  double[] getPartFeature(MPart part,int xInMap,int yInMap)
	{
		// Window coordinates become map coordinates by adding the window's top-left offset; rows
		// run from yInMap-topCells to yInMap+bottomCells-1, which is topCells+bottomCells rows.
		int topInMap = yInMap - part.topCells + this.topInFeaMap;
		int bottomInMap = yInMap + part.bottomCells - 1 + this.topInFeaMap;
		int leftInMap = xInMap - part.leftCells + this.leftInFeaMap;
		int rightInMap = xInMap + part.rightCells - 1 + this.leftInFeaMap;
		// 判断部件是否越界
		if (yInMap < part.topCells ||yInMap > getFeaMapRows()-part.bottomCells
				|| xInMap < part.leftCells || xInMap > getFeaMapCols()-part.rightCells) {
			System.out.println("illegel detection window");
			return null;
		}
			// Length is the part's cell area times 9; for example, 2+2 rows by 3+3 columns gives
			// 216.
			int dim = (part.topCells  + part.bottomCells) * (part.leftCells  + part.rightCells
					) * 9;
			double features[] = new double[dim];
			int k = 0;
			// Cells are read row by row, 9 values per cell.
			for (int i = topInMap; i <= bottomInMap; ++i)
				for (int j = leftInMap; j <= rightInMap; ++j) {
					for (int l = 0; l < 9; ++l)
						features[k++] = feaMap.hogMap[i][j][l];
				}
			return features;
	}
	public  double[] getPartFeature(MPart part)
	{
		// Same extraction as above, but at the stored best location and without a bounds check.
		int topInMap = bestPartLocYInWin[part.partID] - part.topCells + this.topInFeaMap;
		int bottomInMap = bestPartLocYInWin[part.partID] + part.bottomCells - 1 + this.topInFeaMap;
		int leftInMap = bestPartLocXInWin[part.partID] - part.leftCells + this.leftInFeaMap;
		int rightInMap = bestPartLocXInWin[part.partID] + part.rightCells - 1 + this.leftInFeaMap;
		int dim = (part.topCells  + part.bottomCells) * (part.leftCells  + part.rightCells
		) * 9;
		double features[] = new double[dim];
		int k = 0;
		for (int i = topInMap; i <= bottomInMap; ++i)
			for (int j = leftInMap; j <= rightInMap; ++j) {
				for (int l = 0; l < 9; ++l)
					features[k++] = feaMap.hogMap[i][j][l];
			}
		return features;
	}
}
