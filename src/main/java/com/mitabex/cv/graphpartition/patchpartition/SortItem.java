/*
 * Sorts items by corr in descending order; equal corr values compare as 0.
 */
package com.mitabex.cv.graphpartition.patchpartition;

public class SortItem implements Comparable<SortItem>
{
	int index;
	double corr;

	@Override
	public int compareTo(SortItem o)
	{
		if (corr > o.corr)
			return -1;
		if (corr < o.corr)
			return 1;
		return 0;
	}
}
