/*
 * A node of the part tree built by MObjectModel. It holds its cell extents around the part
 * position, links to its parent and children, and its type list, which the model fills with two
 * entries.
 */
package com.mitabex.cv.detection.mpartmodel;

import java.util.ArrayList;

/**
 * 模型中的部件
 * 
 * 部件在特征图中以其位置为中心，向上下左右各占若干cell
 * 每个部件有两个子类型，根部件无父
 */
public class MPart {
	/**
	 * 部件号，根部件为0
	 */
	int partID;
	/**
	 * 部件名，与标注文件中的一致
	 */
	String partName;
	int topCells;
	int bottomCells;
	int leftCells;
	int rightCells;
	MPart parent = null;
	ArrayList<MPart> children = new ArrayList<MPart>();
	ArrayList<PartType> partTypes = new ArrayList<PartType>();

	public ArrayList<MPart> getChildren() {
		return children;
	}

	public ArrayList<PartType> getTypes() {
		return partTypes;
	}

	public int getPartIndex() {
		return partID;
	}
}
