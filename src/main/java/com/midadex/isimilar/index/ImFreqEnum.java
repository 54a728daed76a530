package com.midadex.isimilar.index;

public interface ImFreqEnum extends ImEnum {

	/**
	 * get frequency of current term
	 */
	short freq();

}
