package com.midadex.isimilar.lsh.hash;

import java.io.Serializable;
import java.util.Map;

/**
 * This interface define a set of method to calculate the hash value of an
 * input. All the HashFunction to be instantiated should implement it.
 * 
 */
public interface HashFunction extends Serializable {

	public int getHashValueByHamming(int[] vector);

	public int getHashValueByHamming(short[] vector);

	public int getHashValueByHamming(Integer[] vector);

	public int getHashValueByHamming(Short[] vector);

	public int getHashValueByDense(float[] vector);

	public int getHashValueByDense(Float[] vector);

	public int getHashValueByDense(double[] vector);

	public int getHashValueByDense(Double[] vector);

	/**
	 * Calculate the hash value of a sparse vector.
	 * 
	 * @param vector
	 *            the numerical vector to be hashed
	 * 
	 * @return a hash function value for the given numerical vector.
	 */
	public int getHashValueBySparse(Map<Integer, ? extends Number> vector);

}
