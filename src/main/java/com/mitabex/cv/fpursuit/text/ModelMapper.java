/*
 * Declares an empty class with no fields or methods.
 */
package com.mitabex.cv.fpursuit.text;

public class ModelMapper{

}
