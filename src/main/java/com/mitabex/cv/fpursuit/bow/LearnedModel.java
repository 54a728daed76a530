package com.mitabex.cv.fpursuit.bow;

/**
 * Declares an empty class with no fields or methods.
 */
public class LearnedModel {
}
