/*
 * Computes a double distance between two values of type T.
 */
package com.midadex.isimilar.similarity;

public interface DistanceCalculator<T> {
    double distance(T left, T right);
}
