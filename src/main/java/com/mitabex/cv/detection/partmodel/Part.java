/*
 * Holds one part's anchor offset, cell extents, feature filter and deformation weights; the
 * getters return the arrays themselves, not copies.
 */
package com.mitabex.cv.detection.partmodel;

public class Part {
  int partID;
  int toAnchorXInImg;
  int toAnchorYInImg;   
  int leftCells; 
  int rightCells;
  int topCells;
  int bottomCells;
  double feaFilter[] = null  ;
  double deformFilter[] = new double[4];//[Cx Cy Cxx Cyy]
  
  public double[] getFeaFilter(){
    return this.feaFilter;
  }
  
  public double[] getDeformFilter(){
    return this.deformFilter;
  }
}
