/*
 * Cluster point that also remembers the image path it was built from, so clustering results can be
 * traced back to files.
 */
package com.mitabex.cv.classification;

import com.mitabex.cv.cluster.Point;

public class ImReprePoint extends Point{

	String imPathName;
	public ImReprePoint(int dim) {
		super(dim);
	}
	public ImReprePoint(int dim, double[] vector) {
		super(dim, vector);
	}
	public void setPathName(String name)
	{
		imPathName=name;
	}
	public String getPathName()
	{
		return imPathName;
	}

}
