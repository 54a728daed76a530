/*
 * Records a word key together with the x and y position where it occurs, optionally keeping the
 * raw feature it came from; only the word and the position are serialized.
 */
package com.midadex.isimilar.index;

import com.midadex.isimilar.feature.Coordinate;
import com.midadex.isimilar.feature.ImFeature;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.WritableUtils;

public class WordOccurence implements Key {

    private WordKey word;
    private int posX;
    private int posY;

    private ImFeature rawFeature;

    /**
     * The feature must also be a Coordinate, or the cast throws ClassCastException; its
     * coordinates become the position.
     */
    public WordOccurence(WordKey word, ImFeature rawFeature) {
        this.word = word;
        Coordinate coordinate = (Coordinate) rawFeature;
        this.posX = coordinate.getX();
        this.posY = coordinate.getY();
        this.rawFeature = rawFeature;
    }

    public WordOccurence(WordKey word, int posX, int posY) {
        this.word = word;
        this.posX = posX;
        this.posY = posY;
    }

    /**
     * Creates an empty WordKey so readFields can fill it in place; rawFeature stays null after
     * decoding.
     */
    public WordOccurence() {
        word = new WordKey();
    }

    public WordKey getWord() {
        return word;
    }

    public ImFeature getRawFeature() {
        return rawFeature;
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        word.readFields(in);
        posX = WritableUtils.readVInt(in);
        posY = WritableUtils.readVInt(in);
    }

    /**
     * Positions use Hadoop variable-length ints, so small coordinates take one byte each.
     */
    @Override
    public void write(DataOutput out) throws IOException {
        word.write(out);
        WritableUtils.writeVInt(out, posX);
        WritableUtils.writeVInt(out, posY);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + posX * posY;
    }

}
