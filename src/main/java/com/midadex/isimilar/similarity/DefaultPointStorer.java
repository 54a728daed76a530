/*
 * Stores points in a SortedKV, keyed by each id as 8 bytes and valued by the point serialized
 * through SerializeUtil, and reads them back as pointClass instances. open configures and builds
 * the HugeSortedKV; get, add and remove all encode the id with id2Bytes; AccesserImpl walks the
 * same store through a Cursor and decodes the current entry on demand.
 */
package com.midadex.isimilar.similarity;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.SerializeUtil;
import com.midadex.isimilar.io.kv.BytesComparator;
import com.midadex.isimilar.io.kv.Cursor;
import com.midadex.isimilar.io.kv.HugeSortedKV;
import com.midadex.isimilar.io.kv.KeyValue;
import com.midadex.isimilar.io.kv.SortedKV;
import com.midadex.isimilar.io.kv.SortedKVConfig;
import com.midadex.isimilar.util.BytesUtil;
import com.midadex.isimilar.util.ImmutableBytes;

import java.io.IOException;

class DefaultPointStorer extends PointStorer {
    /**
     * One 8-byte key buffer per thread, reused by id2Bytes so lookups allocate no key array; its
     * contents hold only until the next id2Bytes call on the same thread.
     */
    private static final ThreadLocal<byte[]> KEY_BUFFER = new ThreadLocal<byte[]>() {
        @Override
        protected byte[] initialValue() {
            return new byte[8];
        }
    };
    private SortedKV data;
    private Class<? extends Point> pointClass;

    public static PointStorer open(Directory dir,
             Class<? extends Point> pointClass,boolean readOnly,
                               Config conf) throws IOException {
        // Both settings are written into conf before the HugeSortedKV is built from it.
        SortedKVConfig.setComparatorClass(BytesComparator.class, conf);
        SortedKVConfig.setReadOnly(readOnly,conf);
        SortedKV data = new HugeSortedKV(dir, conf);
        return new DefaultPointStorer(data, pointClass);
    }

    private DefaultPointStorer(SortedKV data,
             Class<? extends Point> pointClass){
        this.data = data;
        this.pointClass = pointClass;
    }

    @Override
    public Point get(long id) throws IOException {
        byte[] key = id2Bytes(id);
        // Returns null when no entry has this key; otherwise the value bytes are deserialized into
        // a new pointClass instance.
        KeyValue kv = data.get(key, 0, 8);
        return kv == null ? null
                : SerializeUtil.readObjectFromByteArray(pointClass, kv.buffer(),
                kv.valueOffset(), kv.valueLength());
    }

    private byte[] id2Bytes(long id) {
        byte[] key = KEY_BUFFER.get();
        BytesUtil.long2Bytes(id, key, 0);
        return key;
    }

    @Override
    public void add(long id, Point point) throws IOException {
        ImmutableBytes bytes = SerializeUtil.writeObjectToByteArray(point);
        byte[] key = id2Bytes(id);
        // Value bytes are passed by offset and length, so only the serialized range of the
        // returned buffer is stored.
        data.put(key, 0, key.length, bytes.getBytes(), bytes.getOffset(), bytes.getLength());
    }

    @Override
    public void remove(long id) throws IOException {
        byte[] key = id2Bytes(id);
        data.remove(key, 0, key.length);
    }

    @Override
    public PointAccesser openAccesser() {
        return new AccesserImpl();
    }

    private class AccesserImpl implements PointAccesser {
        private Cursor cursor;
        private KeyValue kv;

        private AccesserImpl() {
            cursor = data.getCursor();
            // Until next or seekTo succeeds there is no current entry: currId gives -1 and
            // currPoint gives null.
            kv = null;
        }

        @Override
        public void close() {
            // An IOException on close is printed, not thrown, because PointAccesser.close declares
            // none.
            try {
                cursor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public long currId() {
            return kv == null ? -1 : BytesUtil.bytes2Long(
                    kv.buffer(), kv.keyOffset());
        }

        @Override
        public Point currPoint() {
            try {
                // IOException from deserialization is rethrown unchecked since the interface
                // method declares no checked exception.
                return kv == null ? null : SerializeUtil.readObjectFromByteArray(pointClass,
                        kv.buffer(), kv.valueOffset(), kv.valueLength());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Point currPoint(Point p) {
            try {
                // Reads the value into the given instance p instead of creating a new point.
                return kv == null ? null : SerializeUtil.readWritableFromByteArray(p,
                        kv.buffer(), kv.valueOffset(), kv.valueLength());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean next() throws IOException {
            if (cursor.next()) {
                kv = cursor.currKeyValue();
                return true;
            } else {
                // Clearing kv at the end makes later currId and currPoint calls report no entry.
                kv = null;
                return false;
            }
        }

        @Override
        public void remove() throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean seekTo(long id) throws IOException {
            byte[] key = id2Bytes(id);
            // Only a seekTo result of 0 makes the sought entry current; any other result leaves kv
            // as it was and returns false.
            if (cursor.seekTo(key, 0, key.length) == 0) {
                kv = cursor.currKeyValue();
                return true;
            }
            return false;
        }
    }

    @Override
    public void close() throws IOException {
        data.close();
    }
}
