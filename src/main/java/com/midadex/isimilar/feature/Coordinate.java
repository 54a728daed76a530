package com.midadex.isimilar.feature;

/**
 * A feature found at a position of the image.
 */
public interface Coordinate {

    int getX();

    int getY();
}
