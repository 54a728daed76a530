package com.midadex.isimilar.index;

public interface ImDistEnum extends ImEnum{

	/**
	 * get distance of current term vs the query
	 */
	double distance();
}
