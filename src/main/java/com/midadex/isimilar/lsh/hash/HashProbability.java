package com.midadex.isimilar.lsh.hash;

/**
 * This interface provides the probability of a good hash or a bad hash.
 * 
 * 
 */
public interface HashProbability {
	double getGoodHashProb();

	double getBadHashProb();
}
