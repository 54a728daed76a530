/*
 * Times repeated deserialization of one VisWord from a byte array. It serializes a word built from
 * 128 random bytes once and runs 10000 untimed reads as a warm-up. It then prints the milliseconds
 * taken by the number of reads given in the first argument.
 */
package com.midadex.isimilar.test;

import com.midadex.isimilar.index.VisWord;
import com.midadex.isimilar.io.MemoryDataOutput;
import com.midadex.isimilar.io.SerializeUtil;

public class TestUID {
  
  public static void main(String[] args) throws Exception {
    byte[] v = new byte[128];
    for (int i = 0; i < v.length; i++) {
      v[i] = (byte)(Math.random() * 100);
    }
    VisWord visWord = new VisWord(1, v, 100);
    MemoryDataOutput output = new MemoryDataOutput();
    visWord.write(output);
    byte[] array = output.getByteArray();
    int times = 10000;
    for (int i = 0; i < times ; i++) {
      SerializeUtil.<VisWord>readWritableFromByteArray(new VisWord(), array);
    }
    
    // Only the loop below is timed, so the warm-up reads are left out of the printed figure.
    times = Integer.parseInt(args[0]);
    long now = System.currentTimeMillis();
    for (int i = 0; i < times ; i++) {
      SerializeUtil.<VisWord>readWritableFromByteArray(new VisWord(), array);
    }
    long elapse = System.currentTimeMillis() - now;
    System.out.println(elapse);
  }

}
