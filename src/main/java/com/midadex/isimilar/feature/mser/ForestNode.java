/*
 * Mutable holder of five public integer fields, with no behavior.
 */
package com.midadex.isimilar.feature.mser;

public class ForestNode {
    public int parent;
    public int shortcut;
    public int region;
    public int area;
    public int height;
  }
