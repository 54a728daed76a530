/*
 * Cursor over stored points: next or seekTo positions it, currId and currPoint read the current
 * entry, close releases it.
 */
package com.midadex.isimilar.similarity;

import java.io.IOException;

public interface PointAccesser{
    boolean seekTo(long id) throws IOException;

    boolean next() throws IOException;

    long currId();
    
    Point currPoint();
    Point currPoint(Point p);

    void close();
    
    /**
     * 可选的修改操作 实现类不支持该操作会抛出异常
     */
    void remove() throws IOException;
}
