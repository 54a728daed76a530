/*
 * A GuideRecord holding a subNodes count and a parent ID; guideString writes them as
 * "2:subNodes:parentID", e.g. subNodes 10 under parent 7 gives "2:10:7", while toString gives a
 * labelled form.
 */
package com.midadex.isimilar.index.dict;

public class ExpansionMark extends GuideRecord {
	int subNodes = 0;
	int parentID = 0;

	public int getSubNodes() {
		return subNodes;
	}

	public void setSubNodes(int subNodes) {
		this.subNodes = subNodes;
	}

	public int getParentID() {
		return parentID;
	}

	public void setParentID(int d) {
		this.parentID = d;
	}

	public ExpansionMark(String record) {
		super(record);
	}

	@Override
	public String toString() {
		return String.format("ExpansionRecord:subNodes:%d parentID:%d",
				subNodes, parentID);
	}

	@Override
	public String guideString() {
		return String.format("2:%d:%d", subNodes, parentID);
	}
}
