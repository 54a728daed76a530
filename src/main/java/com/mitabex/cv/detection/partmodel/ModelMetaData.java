/*
 * Loads per-part cell extents from a text file into a list indexed by part number. The first line
 * gives the count N, and each of the next N lines holds four comma-separated integers, read as
 * top, bottom, left and right cells. Entries are appended in file order, so getPartConfig(i)
 * returns the values from line i+1.
 */
package com.mitabex.cv.detection.partmodel;

import com.mitabex.cv.utility.FileUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;

public class ModelMetaData {
  
  /**
   * Cell extents of one part, filled only by loadPartConfig.
   */
  class PartConfig{
    int topCells;
    int bottomCells;
    int leftCells;
    int rightCells;
  }
  
  ArrayList<PartConfig> partConfigs = new ArrayList<ModelMetaData.PartConfig>();
  int partNum;
  
  PartConfig getPartConfig(int partID){
    return partConfigs.get(partID);
  }
  int getPartNum(){
    return this.partNum;
  }
  
  public void loadPartConfig(String fileName) throws IOException{
    ArrayList<String> lines = FileUtility.loadLines(new Configuration(), fileName);
    if (lines.size() == 0 ){
      System.out.printf("\nObject Configuration error!");
      return;
    }
    this.partNum = Integer.parseInt(lines.get(0));
    // The file must have exactly N+1 lines, or the method returns before adding any entry.
    if ( lines.size() != this.partNum +1){
      System.out.printf("\nMalformed object configruation");
      return;
    }
    for (int i = 1 ; i <= this.partNum;i++){
      String line = lines.get(i);
      StringTokenizer tokenizer = new StringTokenizer(line,",");
      // The line "2,3,1,1" gives top 2, bottom 3, left 1 and right 1; a line with fewer than four
      // values makes nextToken throw.
      int topCells = Integer.parseInt(tokenizer.nextToken());
      int bottomCells = Integer.parseInt(tokenizer.nextToken());
      int leftCells = Integer.parseInt(tokenizer.nextToken());
      int rightCells = Integer.parseInt(tokenizer.nextToken());
      PartConfig cfg = new PartConfig();
      cfg.topCells = topCells;
      cfg.bottomCells = bottomCells;
      cfg.leftCells = leftCells;
      cfg.rightCells = rightCells;
      this.partConfigs.add(cfg);
    }
    
  }
  public static void main(String args[])throws IOException{
    ModelMetaData meta = new ModelMetaData();
    meta.loadPartConfig("/Users/analyst/temp/partcfg.cfg");
  }
}
