/*
 * Scans a sorted key-value store file in a local directory, both named by the first two arguments.
 * It decodes each value as an image-frequency posting list and counts its entries. It prints the
 * count and record index of each record whose count exceeds the third argument.
 */
package com.midadex.isimilar.util;

import com.midadex.isimilar.index.ImFreqEnum;
import com.midadex.isimilar.index.InvertedReader;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.LocalFSDirectory;
import com.midadex.isimilar.io.kv.Cursor;
import com.midadex.isimilar.io.kv.HFileStoreKV;
import com.midadex.isimilar.io.kv.KeyValue;
import com.midadex.isimilar.io.kv.SortedKV;

import java.io.File;
import java.io.IOException;

public class IndexFileAnalyzer {
  public static void main(String[] args) {
    try {
      Directory dir = LocalFSDirectory.open(new File(args[0]));
      SortedKV ks = new HFileStoreKV(dir, args[1]);

      Cursor cursor = ks.getCursor();
      int line = 0;
      while (cursor.next()) {
        KeyValue kv = cursor.currKeyValue();
        ImFreqEnum imEnum = InvertedReader.createImFreqEnum(kv.buffer(), kv.valueOffset(), kv.valueLength());
        int count = 0;
        while(imEnum.next()){
          // freq and id are read and discarded; only next() drives the count.
          imEnum.freq();
          imEnum.id();
          count++;
        }
        // The test is strictly greater, so with a threshold of 100 a list of exactly 100 entries
        // is not printed.
        if(count > Integer.parseInt(args[2])){
          System.out.printf("\n%d,%d", count, line);
        }
        // line counts every record, printed or not, so it is the record's position in the scan,
        // starting at 0.
        line++;
      }
      cursor.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
