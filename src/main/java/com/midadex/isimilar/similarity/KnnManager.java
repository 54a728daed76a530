/*
 * Contract for a k-nearest-neighbour index: init with a directory, point storer and config, then
 * add or remove points and query getKnn.
 */
package com.midadex.isimilar.similarity;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.io.Directory;

import java.io.IOException;

public interface KnnManager {
    void init(Directory dir, PointStorer storer, Config conf) throws IOException;

    void add(long id, Point point) throws IOException;

    void remove(Point point) throws IOException;

    void close() throws IOException;

    DistPoint[] getKnn(Point point, int k, double maxDist);
}
