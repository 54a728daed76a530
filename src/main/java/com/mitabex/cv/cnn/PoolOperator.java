/*
 * Declares the public class PoolOperator, which has no fields or methods.
 */
package com.mitabex.cv.cnn;

public class PoolOperator {
}
