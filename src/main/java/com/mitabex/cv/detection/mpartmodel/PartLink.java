/*
 * Holds the deform weights of one parent-to-child part link, indexed by parent type and child type
 * (each 0 or 1), with mean offsets and pair biases for each type pair.
 */
package com.mitabex.cv.detection.mpartmodel;

/**
 * 模型中的链接，代表部件之间的关联性
 */
public class PartLink {
	/**
	 * fromPart 为父部件，toPart 为子部件
	 * type 只有0，1
	 */
	MPart fromPart;
	MPart toPart;
	/**
	 * 变形参数，[父type][子type][4]
	 */
	double deformFilter[][][] = new double[2][2][4];
	double expectedDx[][] = new double[2][2];
	double expectedDy[][] = new double[2][2];
	double pairBias[][] = new double[2][2];
    /**
     * 部件链接的构造函数
     */
	public PartLink()
	{
		// Every one of the 2x2x4 deform weights starts at -0.1, and initDeform later overwrites
		// entries 1 and 3 for the type pairs seen in positives.
		for(int i = 0;i < 2;i++)
			for(int j = 0;j < 2;j++)
				for(int k =0;k < 4;k++)
				{
					deformFilter[i][j][k] = -0.1;
				}
	}
}
