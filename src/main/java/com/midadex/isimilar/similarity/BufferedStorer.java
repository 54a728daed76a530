/*
 * Wraps another PointStorer as a read-only view whose get answers from a Cache keyed by id before
 * falling back to the wrapped storer; add and remove throw, while accessers and close go straight
 * to the wrapped storer.
 */
package com.midadex.isimilar.similarity;

import com.midadex.isimilar.io.cache.Cache;
import com.midadex.isimilar.io.cache.SimpleMemCache;

import java.io.IOException;

/**
 * 由存取速度较慢的存取器构造而来<br>
 * 这种存取器适合用于PointAccesser多次读取<br>
 * 而又不适合用于将所有元素都读取一遍的情况
 */
class BufferedStorer extends PointStorer {
    private PointStorer              storer;
    private Cache<Long, Point> pointCache;

    // 默认使用SimpleMemCache
    public BufferedStorer(PointStorer storer) {
        this(storer, new SimpleMemCache<Long, Point>());
    }

    public BufferedStorer(PointStorer storer,
                          Cache<Long, Point> pointCache) {
        this.storer = storer;
        this.pointCache = pointCache;
    }

    @Override
    public Point get(long id) throws IOException {
        Long i = id;
        Point point = pointCache.get(i);
        if (point != null) return point;

        point = storer.get(id);
        // Only non-null results are cached, so an id missing from the wrapped storer is looked up
        // there again on every call.
        if (point != null) pointCache.put(i, point);

        return point;
    }

    @Override
    public void add(long id, Point point) throws IOException {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public void remove(long id) throws IOException {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public PointAccesser openAccesser() {
        // Accessers bypass the cache and read the wrapped storer directly.
        return storer.openAccesser();
    }

    @Override
    public void close() throws IOException {
        storer.close();
    }
}
