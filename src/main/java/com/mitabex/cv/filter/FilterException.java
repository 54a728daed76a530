/*
 * Checked exception for the filter package, so callers must catch or declare it.
 */
package com.mitabex.cv.filter;

/**
 * It declares no constructors, so instances carry no message or cause.
 */
public class FilterException extends Exception {
	private static final long serialVersionUID = 1L;

}
