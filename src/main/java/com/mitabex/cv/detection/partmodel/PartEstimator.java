/*
 * Prints each labeled image's ID and four points: label point 0, the integer mean of points 1 to
 * 3, and points 4 and 5.
 */
package com.mitabex.cv.detection.partmodel;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class PartEstimator {

  public static void main(String[] args) throws IOException{
     LabelSet labelSet = new LabelSet();
     labelSet.load("/Users/analyst/Documents/images/trainning/label.txt");
     // The raw iterator's entries are cast to String keys and LabelInfo values.
     Iterator iter = labelSet.labelMap.entrySet().iterator();
     while(iter.hasNext()){
       Map.Entry<String,LabelInfo> entry =(Map.Entry<String, LabelInfo>) iter.next();
       String fileID = entry.getKey();
       LabelInfo info = entry.getValue();
       int x1 = info.getPartLoc(0).x;
       int y1 = info.getPartLoc(0).y;
       // Integer division truncates, so x values of 10, 11 and 13 sum to 34 and give 11.
       int x2 = (info.getPartLoc(1).x+info.getPartLoc(2).x+info.getPartLoc(3).x)/3;
       int y2 = (info.getPartLoc(1).y+info.getPartLoc(2).y+info.getPartLoc(3).y)/3;
       int x3 = info.getPartLoc(4).x;
       int y3 = info.getPartLoc(4).y;
       int x4 = info.getPartLoc(5).x;
       int y4 = info.getPartLoc(5).y;
       System.out.printf("\n%s,%d,%d,%d,%d,%d,%d,%d,%d",fileID,x1,y1,x2,y2,x3,y3,x4,y4);
     }
  }

}
