/*
 * A node record that also carries a file name; the name stays null until setFileName is called,
 * and both toString and guideString are built from it.
 */
package com.midadex.isimilar.index.dict;

public class RecordWithFile extends NodeRecord {
	String fileName = null;
	
	public RecordWithFile(String record) {
		super(record);
	}
	
	public String getFileName()
	{
		return this.fileName;
	}
	
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}
	
	@Override
	public String toString()
	{
		return String.format("File Record:%s", fileName);
	}
	
	@Override
	public String guideString()
	{
		return "1:2:" + fileName;
	}
}
