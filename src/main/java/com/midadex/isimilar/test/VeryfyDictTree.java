/*
 * Loads a dictionary tree from the file named by the first argument and comma-separated points
 * from the file named by the second. It then prints the tree's path lookup for each point, one
 * point per byte read from standard input. The points go into a static list that both methods
 * share, so loadPoints must run before the lookup loop.
 */
package com.midadex.isimilar.test;

import com.midadex.isimilar.index.dict.DictTree;
import com.midadex.isimilar.index.dict.DictTreeBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class VeryfyDictTree {

  static ArrayList<double[]> points = new ArrayList<double[]>();
  static DictTree dict = null;

  public static void loadPoints(String fileName) {
    File file = new File(fileName);

    if (!file.exists()) {
      System.out.println("Cluster file does not exist:" + file);
      return;
    }
    FileInputStream fin;
    try {
      fin = new FileInputStream(file);
      BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
      String line;
      while ((line = reader.readLine()) != null) {

        // Each line fills a new 128-slot vector, so a line with fewer values leaves the remaining
        // slots at zero.
        double[] vector = new double[128];
        StringTokenizer st = new StringTokenizer(line, ",", false);
        int index = 0;
        	while (st.hasMoreElements()) {
        		String coordinator = (String) st.nextElement();
        		vector[index++] = Double.parseDouble(coordinator);
        	}
        points.add(vector);
      }
      reader.close();
    } catch (IOException e) {
    }
  }
 
  public static void main(String[] args) throws IOException {
    DictTreeBuilder builder = new DictTreeBuilder();
    builder.loadDict(args[0]);
    loadPoints(args[1]);
    dict = builder.getDictTree();
    for(double[] point:points){
    	// Blocks until a byte arrives on standard input, which steps through the points one at a
    	// time.
    	System.in.read();
    	System.out.println(dict.pathLookup(point));
    }
  }

}
