/*
 * Groups a file name with four int edges: top, bottom, left and right.
 */
package com.mitabex.cv.common;

public class PatchRecord {
    String fileName;
    int top;
    int bottom;
    int left;
    int right;
}
