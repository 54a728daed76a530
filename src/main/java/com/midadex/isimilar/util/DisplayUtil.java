/*
 * Prints the name and value of each tag in a map to standard output, or prints a notice when the
 * map is null or empty.
 */
package com.midadex.isimilar.util;

import com.midadex.isimilar.Tag;

import java.util.Map;

public class DisplayUtil {
  public static void printTags(Map<Tag, String> tags) {
    if (tags == null || tags.size() == 0) {
      System.out.println("No tag to display");
      return;
    }

    System.out.printf("%s tags:", tags.size());
    for (Map.Entry<Tag, String> e : tags.entrySet()) {
      System.out.printf("%s : %s\n", e.getKey().name(), e.getValue());
    }
  }
}
