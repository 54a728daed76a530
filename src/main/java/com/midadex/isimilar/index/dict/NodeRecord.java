/*
 * Guide record for a tree node; getNodeID returns 0 for every instance here.
 */
package com.midadex.isimilar.index.dict;

public class NodeRecord extends GuideRecord {
	
	public NodeRecord(String record)
	{
		super(record);
	}
	
	public int getNodeID()
	{
		return 0;
		
	}
}
