package com.midadex.isimilar.lsh.hash;

/**
 * Each HashFunctionGenerator is designed for a special HashFunction to generate HashFunctions
 */
public interface HashFunctionGenerator {
	
	/**
	 * @return a new instance of HashFunction  
	 * 
	 */
	HashFunction newInstanceHashFunction();
}
