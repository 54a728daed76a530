/*
 * Wraps one detection window cut from a HOG feature map, covering rows topRow..bottomRow and
 * columns leftCol..rightCol inclusive, together with an anchor cell and each part's best cell, all
 * in window coordinates. Feature getters turn window coordinates into full-map indices by adding
 * topRow and leftCol. They then flatten a box of cells into a vector, row by row, then column by
 * column, then orientation by orientation. Best cells must be stored with storeBestPartLocInMap
 * before getPartFeature(Part) or the deform methods are used.
 */
package com.mitabex.cv.detection.partmodel;

public class TrainSample {
  FeatureMapExt feaMap;
  ModelMetaData meta;
  int bestPartLocXInWin[] = new int[ObjectModel.PART_NUM];  // cells in the feature map
  int bestPartLocYInWin[] = new int[ObjectModel.PART_NUM];  // cells in the feature map
  boolean isPositive = false;
  int anchorXInWin = 0;
  int anchorYInWin = 0;
  int topRow = 0; //top row in the feature map for detection window
  int bottomRow = 0;
  int leftCol = 0 ; 
  int rightCol = 0;
  
  public TrainSample(FeatureMapExt feamap,int top,int bottom,int left,int right,ModelMetaData meta){
    feaMap = feamap;
    topRow = top;
    bottomRow = bottom;
    leftCol = left;
    rightCol = right;
    this.meta = meta;
  }
  /**
   * @compute deform offset in pixels between the best part location and its anchor
   * @param part
   * @return
   */
   public int getDeformX(Part part){
     int partID = part.partID;
     // Pixel offset of the stored best cell from where the part's anchor offset puts it; for
     // example best x 10, anchor x 5 and toAnchorXInImg 8 give 40 - (8 + 20) = 12.
     return bestPartLocXInWin[partID]*ObjectModel.CELL_SIZE - (part.toAnchorXInImg + anchorXInWin*ObjectModel.CELL_SIZE);
   }
   public int getDeformY(Part part){
     int partID = part.partID;
     return bestPartLocYInWin[partID]*ObjectModel.CELL_SIZE - (part.toAnchorYInImg+ anchorYInWin*ObjectModel.CELL_SIZE);
   }
   public double[] getDeform(Part part){
     double deform[] = new double[ObjectModel.PART_DEFORM_DIMS];
      // Integer arithmetic: the pixel offset is negated and divided by the cell size with
      // truncation before widening to double, so an offset of 12 gives -3.0 and 6 gives -1.0.
      // deform[2] and deform[3] are the negated squares, here -9.0.
      deform[0] = getDeformX(part)*(-1)/ObjectModel.CELL_SIZE;
      deform[1] = getDeformY(part)*(-1)/ObjectModel.CELL_SIZE;
      
      deform[2] = deform[0]*deform[0]*(-1);
      deform[3] = deform[1]*deform[1]*(-1);
    return deform;
   }
   
  public double[] getRootFeature(int xInMap,int yInMap){
    // The root box spans from 18 cells above to 19 below and from 18 left to 17 right of the given
    // cell, shifted into full-map indices. Null is returned when those indices fall outside
    // 0..rows-1 or 0..cols-1 of the window size.
    int topInMap = yInMap - ObjectModel.ROOT_CELL_TOP+topRow;
    int bottomInMap = yInMap+ ObjectModel.ROOT_CELL_BOTTOM-1+topRow;
    int leftInMap = xInMap - ObjectModel.ROOT_CELL_LEFT+leftCol;
    int rightInMap = xInMap+ObjectModel.ROOT_CELL_RIGHT-1+leftCol;
    if (topInMap < 0 || leftInMap <0 || bottomInMap>  getFeaMapRows() -1|| rightInMap > getFeaMapCols() -1){
      return null;
    }
    int dim = (bottomInMap - topInMap + 1)*(rightInMap - leftInMap + 1)*ObjectModel.CELL_HOG_ORIS; 
    double[] fea = new double[dim];
    int index = 0;
    for ( int row = topInMap; row <= bottomInMap; row ++){
      for ( int col = leftInMap; col <= rightInMap; col ++){
        for ( int ori = 0; ori < ObjectModel.CELL_HOG_ORIS; ori ++){
          fea[index++] = feaMap.hogMap[row][col][ori];
        }
      }
    }
    return fea;
  }
 
  /**
   * 
   * @param part
   * @return     the part feature around (xInMap, yInMap), or null if the window is illegal
   */
  public double[] getPartFeature(Part part,int xInMap,int yInMap){
    int topInMap = yInMap - part.topCells+topRow;
    int bottomInMap = yInMap+ part.bottomCells-1+topRow;
    int leftInMap = xInMap - part.leftCells+leftCol;
    int rightInMap = xInMap+part.rightCells-1+leftCol;
    // Bounds are tested in window coordinates so the whole part box stays inside the window; with
    // 50 rows and 3 bottom cells, y may be at most 47, whose box ends on row 49.
    if (yInMap < part.topCells || yInMap > getFeaMapRows() - part.bottomCells || xInMap < part.leftCells || xInMap > getFeaMapCols() - part.rightCells ){
      System.out.println("illegel detection window");
      return null;
    }
    int dim = (part.topCells + part.bottomCells)*(part.leftCells + part.rightCells)*ObjectModel.CELL_HOG_ORIS; 
    double[] fea = new double[dim];
    int index = 0;
    for ( int row = topInMap; row <= bottomInMap; row ++){
      for ( int col = leftInMap; col <= rightInMap; col ++){
        for ( int ori = 0; ori < ObjectModel.CELL_HOG_ORIS; ori ++){
          fea[index++] = feaMap.hogMap[row][col][ori];
        }
      }
    }
    return fea;
  }
  
  /**
   * Uses the stored best cell with no bounds check, so a box reaching past the map makes hogMap
   * indexing throw ArrayIndexOutOfBoundsException.
   */
  public double[] getPartFeature(Part part){
    int topInMap = bestPartLocYInWin[part.partID] - part.topCells+topRow;
    int bottomInMap = bestPartLocYInWin[part.partID] + part.bottomCells - 1 + topRow;
    int leftInMap = bestPartLocXInWin[part.partID] - part.leftCells + leftCol;
    int rightInMap = bestPartLocXInWin[part.partID] + part.rightCells-1 + leftCol;
    int dim = (part.topCells + part.bottomCells)*(part.leftCells + part.rightCells)*ObjectModel.CELL_HOG_ORIS; 
    double[] fea = new double[dim];
    int index = 0;
    for ( int row = topInMap; row <= bottomInMap; row ++){
      for ( int col = leftInMap; col <= rightInMap; col ++){
        for ( int ori = 0; ori < ObjectModel.CELL_HOG_ORIS; ori ++){
          fea[index++] = feaMap.hogMap[row][col][ori];
        }
      }
    }
    return fea;
  }
  
  public int getAnchorXInMap(){
    return anchorXInWin;
  }
  public int getAnchorYInMap(){
    return anchorYInWin;
  }
  
  public int getBestPartLocXInFeaMap(int partIndex){
    return this.bestPartLocXInWin[partIndex];
  }
  
  public int getBestPartLocYInFeaMap(int partIndex){
    return this.bestPartLocYInWin[partIndex];
  }
  
  public double[] getFeaInMap(int x,int y){
    // Indexes the full map directly, without the topRow and leftCol shift that getFea applies, and
    // hands back the stored cell array itself.
    return this.feaMap.hogMap[y][x];
  }
  
  public int getBestPartLocXInImage(int partIndex){
    return this.bestPartLocXInWin[partIndex]*ObjectModel.CELL_SIZE;
  }
  
  public int getBestPartLocYInImage(int partIndex){
    return this.bestPartLocYInWin[partIndex]*ObjectModel.CELL_SIZE;
  }
  
  public int getFeaMapRows(){
    // Bounds are inclusive, hence the +1.
    return bottomRow-topRow+1;
  }
  
  public int getFeaMapCols(){
    return rightCol - leftCol+1;
  }
  
  public double[] getFea(int row,int col){
    return this.feaMap.hogMap[row+topRow][col+leftCol];
  }
  
  public double[] getRootFeature(){
    int dim = ObjectModel.ROOT_FEA_DIMS;
    double[] rootFea = new double[dim];
    int index = 0;
    
    // Each side is checked in window coordinates, and the method returns null on the first
    // violation. An anchor y of 18 gives rows 0..37, so the window needs at least 38 rows.
    int top = anchorYInWin-ObjectModel.ROOT_CELL_TOP;
    if (top < 0 ){
      System.out.println("illegal boundary for root fea");
      return null;
    }
    
    int bottom = anchorYInWin+ObjectModel.ROOT_CELL_BOTTOM-1;
    if (bottom > this.getFeaMapRows()-1){
      System.out.println("illegal boundary for root fea");
      return null;
    }
    
    int left = anchorXInWin - ObjectModel.ROOT_CELL_LEFT;
    if (left < 0 ){
      System.out.println("illegal boundary for root fea");
      return null;
    }
    
    int right = anchorXInWin+ObjectModel.ROOT_CELL_RIGHT-1;
    if (right  > getFeaMapCols()-1){
      System.out.println("illegal boundary for root fea");
      return null;
    }
    
    for (int row = top;row <= bottom;row ++){
      for ( int col = left;col <= right; col++){
        for ( int k = 0; k < ObjectModel.CELL_HOG_ORIS; k ++){
           rootFea[index++] = this.feaMap.hogMap[row+topRow][col+leftCol][k];
        }
      }
    }
    return rootFea;
  }
 
  public int getXInImg(int xInMap){
    // Cell index to pixels: cell 7 maps to pixel 28.
    return xInMap*ObjectModel.CELL_SIZE;
  }
  public int getYInImg(int yInMap){
    return yInMap*ObjectModel.CELL_SIZE;
  }
  
  public void storeBestPartLocInMap(int partID,int x,int y){
    bestPartLocXInWin[partID] = x;
    bestPartLocYInWin[partID] = y;
  }
}
