/*
 * Stores a part-based detector: for each part a HOG filter, deformation weights and an anchor
 * offset in pixels, plus a root HOG filter and a scalar bias, and reads or writes them as
 * comma-separated text. The constructor sizes every part filter from the ModelMetaData part
 * config. It must run before loadModel, which fills the arrays in place and uses their lengths to
 * know how many numbers to read. The text holds one line per part (anchor x, anchor y, filter
 * values, deform values), then one root-filter line, then the bias line.
 */
package com.mitabex.cv.detection.partmodel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

public class ObjectModel {
  public static final int PART_NUM 		      = 4;
  public static final int CELL_SIZE         = 4;   //pixels
  public static final int ROOT_CELL_LEFT    = 18;
  public static final int ROOT_CELL_RIGHT   = 18;
  public static final int ROOT_CELL_TOP     = 18;
  public static final int ROOT_CELL_BOTTOM  = 20;
  public static final int PART_DEFORM_DIMS  =  4;
  public static final int CELL_HOG_ORIS     =  9;
  /**
   * Length of the flattened root filter: 9 orientations over (18+18) columns by (18+20) rows, so
   * 9*36*38 = 12312 values, the same count TrainSample.getRootFeature produces.
   */
  static final int ROOT_FEA_DIMS     = CELL_HOG_ORIS * (ROOT_CELL_LEFT +ROOT_CELL_RIGHT)*(ROOT_CELL_TOP+ROOT_CELL_BOTTOM);
  int partNum                   = 0;
  double bias                   = 0.0;
  ArrayList<Part> parts = new ArrayList<Part>();
  double rootFilter[] = new double[ROOT_FEA_DIMS];

  public ObjectModel(ModelMetaData meta){
    partNum = meta.getPartNum();
    for (int i = 0 ; i < partNum;i++){
     Part part = new Part();
     part.partID = i;
     part.topCells = meta.getPartConfig(i).topCells;
     part.bottomCells = meta.getPartConfig(i).bottomCells;
     part.leftCells = meta.getPartConfig(i).leftCells;
     part.rightCells = meta.getPartConfig(i).rightCells;
     // Rows times columns times orientations; for example 3 top, 3 bottom, 2 left and 2 right
     // cells give 6*4*9 = 216 values.
     part.feaFilter = new double[(part.topCells + part.bottomCells)*(part.leftCells +part.rightCells)*CELL_HOG_ORIS];
     parts.add(part);
    }
  }
  public ArrayList<Part> getParts(){
    return parts;
  }
  public Part getPart(int partID){
    return parts.get(partID);
  }
  
  public void loadModel(InputStream input) throws IOException{
    BufferedReader br = new BufferedReader(new InputStreamReader(input));
    // Reads one line per constructed part. A line with fewer values than the anchors plus filter
    // plus deform lengths makes nextToken throw NoSuchElementException, and extra values are
    // ignored.
    for (int i = 0 ; i < this.parts.size();i++){
      String line = br.readLine();
      System.out.println(line);
      Part part = this.parts.get(i);
      StringTokenizer tokenizer = new StringTokenizer(line,",");
      part.toAnchorXInImg = Integer.parseInt(tokenizer.nextToken());
      part.toAnchorYInImg = Integer.parseInt(tokenizer.nextToken());
      for (int j = 0 ; j < part.feaFilter.length;j++){
        part.feaFilter[j] = Double.parseDouble(tokenizer.nextToken());
      }
      for (int j = 0 ; j < part.deformFilter.length;j++){
        part.deformFilter[j] = Double.parseDouble(tokenizer.nextToken());
      }
    }
    String line = br.readLine();
    // StringTokenizer skips empty tokens, so the leading comma that saveModel writes before the
    // first root value does not shift the values.
    StringTokenizer tokenizer = new StringTokenizer(line,",");
    for (int i = 0 ; i < this.rootFilter.length;i++){
      this.rootFilter[i] = Double.parseDouble(tokenizer.nextToken());
    }
    line = br.readLine();
    this.bias = Double.valueOf(line);
  }
  public void saveModel(OutputStream output) throws IOException{
    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(output));
    // Everything is built into one string and written at once. %.20f under Locale.ROOT keeps a dot
    // as the decimal separator, so Double.parseDouble in loadModel can read it back.
    String line = "";
    for (int i = 0 ; i < this.parts.size();i++){
      Part part = this.parts.get(i);
      line += String.format("%d,%d",part.toAnchorXInImg,part.toAnchorYInImg);
      for (int j = 0 ; j < part.feaFilter.length;j++){
        line += String.format(Locale.ROOT, ",%.20f", part.feaFilter[j]);
      }
      for (int j = 0 ; j < part.deformFilter.length;j++){
        line += String.format(Locale.ROOT, ",%.20f",part.deformFilter[j]);
      }
      line += "\n";
    }
    for (int i = 0 ; i < this.rootFilter.length;i++){
      line += String.format(Locale.ROOT, ",%.20f", this.rootFilter[i]);
    }
    line += "\n";
    line += String.format(Locale.ROOT, "%.20f", this.bias);
    System.out.println(line);
    bw.write(line);
    bw.close();
  }
  public int getObjWidth(){
    return 150;
  }
  public int getObjHeight(){
    return 200;
  }
  public static void main(String args[]) throws IOException{
    System.out.printf("%.20f", 20.00000000000001);
    ModelMetaData meta = new ModelMetaData();
    meta.loadPartConfig("/Users/analyst/Documents/images/trainning/partcfg.txt");
    ObjectModel model = new ObjectModel(meta);
    FileInputStream input = new FileInputStream("/Users/analyst/Documents/temp/model-new.txt");
    model.loadModel(input);
    model.saveModel(new FileOutputStream(new File("/Users/analyst/Documents/temp/model2.txt")));
  }
}
