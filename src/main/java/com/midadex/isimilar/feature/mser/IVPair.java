package com.midadex.isimilar.feature.mser;

/**
 * Value/index pair, ordered by value.
 **/
 class IVPair implements Comparable<IVPair>
{
    public int value;
    public int index;

    public int compareTo(IVPair o)
    {
	return value - o.value;
    }
}
