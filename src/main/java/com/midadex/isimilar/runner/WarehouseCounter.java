/*
 * Counts the records in a named warehouse by opening it, reading its scanner to the end and
 * printing the total. The root URI and keeper setup must come before the warehouse is opened.
 */
package com.midadex.isimilar.runner;

import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.admin.Configurations;
import com.midadex.isimilar.admin.SimilarKeeper;
import com.midadex.isimilar.io.ImageScanner;
import com.midadex.isimilar.io.SimilarWarehouse;

import java.io.IOException;

public class WarehouseCounter {
  public static void main(String[] args) throws SimilarException, IOException {
    // Both arguments are required here: args[0] names the warehouse and args[1] gives the root
    // URI.
    Configurations.setRootUri(args[1]);
    if(!SimilarKeeper.isInited()) {
      SimilarKeeper.init(Configurations
          .getConfig("isimilar-core.properties"));
    }
    SimilarWarehouse wh = SimilarWarehouse.open(args[0]);
    ImageScanner scanner = wh.getSacnner(true, null);
    int count = 0;
    System.out.println("Begin counting...");
    // Each successful next() adds one record.
    while(scanner.next()) {
      count += 1;
    }
    System.out.println("Total count = " + count);
    scanner.close();
    wh.close();
  }
}
