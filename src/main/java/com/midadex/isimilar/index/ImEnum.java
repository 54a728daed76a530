package com.midadex.isimilar.index;

public interface ImEnum {

	/**
	 * advance to the next elements
	 * @return false if no more element
	 */
	boolean next();
	
	/**
	 * get image id of current term
	 */
	long id();
}
