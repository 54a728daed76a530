/*
 * Reads 128-dimension feature vectors from a text file, one comma-separated line each. open must
 * run first to set the shared reader, and each getNext call then parses the next line. main prints
 * the values of up to the first 10000 vectors of a fixed file.
 */
package com.midadex.isimilar.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class FeatureReader {
  BufferedReader br = null;
  public void open(String cfile) {
    File file = new File(cfile);
    FileInputStream fin;
    try {
      fin = new FileInputStream(file);
      InputStreamReader reader = new InputStreamReader(fin);
      br = new BufferedReader(reader);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
  }

  public double[] getNext() {
    String line;
    try {
      line = br.readLine();
      if (line == null) {
        return null;
      }
      StringTokenizer st = new StringTokenizer(line, ",", false);
      double[] feature = new double[128];
      for (int dim = 0; dim < 128; dim++) {
        // A line with fewer than 128 values yields null, just as end of file does; any values past
        // the 128th are ignored.
        if (!st.hasMoreTokens()) return null;
        String coordinator = st.nextToken();
        feature[dim] = Double.parseDouble(coordinator);
      }

      return feature;

    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }

  }

  public static void main(String[] args) {
    FeatureReader r = new FeatureReader();
    r.open("/Users/demo/feature-100000.fea");
    // Null results are skipped, so the loop makes all 10000 calls even after the file ends.
    for (int i = 0; i < 10000; i++) {
      double[] d = r.getNext();
      if (d != null) {
        for (int j = 0; j < 128; j++) {
          System.out.println(d[j]);
        }
      }
    }

  }
}
