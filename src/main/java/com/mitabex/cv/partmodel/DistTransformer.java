/*
 * Empty placeholder class in the part-model package with no members yet.
 */
package com.mitabex.cv.partmodel;

public class DistTransformer {
}
