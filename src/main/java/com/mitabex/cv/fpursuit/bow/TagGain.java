/*
 * Pairs a tag with a gain value so that sorting a collection of them puts the highest gain first.
 */
package com.mitabex.cv.fpursuit.bow;

public class TagGain implements Comparable<TagGain> {
    String tag;
    double gain;

    // orders by descending gain
    @Override
    public int compareTo(TagGain o) {
        if(gain>o.gain)
            return -1;
        else if(gain<o.gain)
            return 1;
        else
            return 0;
    }
}
