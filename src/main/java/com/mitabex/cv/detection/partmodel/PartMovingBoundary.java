package com.mitabex.cv.detection.partmodel;

/**
 * @comment Movable range for each part in the feature map
 */
public class PartMovingBoundary {
  public int topInMap;
  public int leftInMap;
  public int bottomInMap;
  public int rightInMap;
}
