/*
 * Guide record for a cluster: a centroid vector plus a member count. GuideParser fills it from a
 * "1:1:" line, and guideString writes it back in the same layout. Both toString and guideString
 * need setCentroid to have been called first.
 */
package com.midadex.isimilar.index.dict;

public class RecordWithCentroid extends NodeRecord {
	double[] centroid = null;
	int clusterSize = 0;
	
	public RecordWithCentroid(String record) {
		super(record);
	}
	
	public double[] getCentroids()
	{
		return this.centroid;
	}
	
	public int getClusterSize()
	{
		return this.clusterSize;
	}
	
	public void setCentroid(double[] centroid)
	{
		this.centroid = centroid;
	}
	
	public void setClusterSize(int size)
	{
		this.clusterSize = size;
	}
	
	@Override
	public String toString()
	{
		String temp = new String();
		for ( int i = 0; i < centroid.length; i++ )
			temp += String.format("%.2f,", centroid[i]);
		return String.format("Centroid Record:%s, cluster size:%d", temp, clusterSize);
	}
	
	/**
	 * Centroid {0.5, 1.5} with size 3 gives "1:1:0.50,1.50,3". Coordinates keep only two decimals,
	 * so parsing the result back gives rounded values.
	 */
	@Override
	public String guideString()
	{
		String temp = new String();
		temp += "1:1:";
		for ( int i = 0; i < centroid.length; i++ )
		{
			if ( i != ( centroid.length - 1) )
				temp += String.format("%.2f,", centroid[i]);
			else
				temp += String.format("%.2f,", centroid[i]);
		}
		
		temp += String.format("%d", clusterSize);
		return temp;
	}
}
