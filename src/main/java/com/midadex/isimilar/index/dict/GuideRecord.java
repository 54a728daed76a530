/*
 * Base holder for one raw guide line; guideString returns null here and is overridden by subtypes,
 * such as RecordWithCentroid, that rebuild the line.
 */
package com.midadex.isimilar.index.dict;

public class GuideRecord {
	String record = null;
	String type = null;
		
	public GuideRecord(String record)
	{
		this.record = record;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	public String getType()
	{
		return this.type;
	}
	
	public String guideString()
	{
		return null;
	}
}
