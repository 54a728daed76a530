/*
 * A visual word identified by a scale index and an orientation index.
 */
package com.mitabex.cv.dict;

public class StrucWord extends VisWord {
    public int scale;
    public int orientation;

    public StrucWord() {
    }
}
