/*
 * Base visual word carrying an integer word ID and a type field.
 */
package com.mitabex.cv.dict;

public class VisWord {
    protected int wordID;
    protected int type;

    public int getWordID() {
        return wordID;
    }

    public void setWordID(int id) {
        this.wordID = id;
    }
}
