/*
 * Initializes the keeper from a configuration under a fixed root and opens a named image
 * warehouse. It prints the id, image size and tag values of the leading images, then closes the
 * scanner and the warehouse.
 */
package com.midadex.isimilar.test;

import com.midadex.isimilar.admin.Configurations;
import com.midadex.isimilar.admin.SimilarKeeper;
import com.midadex.isimilar.io.ImageScanner;
import com.midadex.isimilar.io.SimilarWarehouse;

public class WarehouseTester {
  public static void main(String[] args) throws Exception {
    Configurations.setRootUri("hdfs://hadoop-master.example:54321/iSimilar_v2/conf");
    if(!SimilarKeeper.isInited()){
      SimilarKeeper.init(Configurations.getConfig("isimilar-core.properties"));
    }
    SimilarWarehouse wh = SimilarWarehouse.open("dangdang_books");
    ImageScanner sc = wh.getSacnner();
    int i = 0;
    // next() is evaluated before the counter, so at most 20 images are printed, and fewer if the
    // scanner runs out.
    while(sc.next() && i++ < 20){
      System.out.println(sc.getImageId());
      System.out.println("image size: ");
      System.out.println(sc.getImage().size());
      System.out.println(sc.getTagValues());
    }
    sc.close();
    wh.close();
  }
}
