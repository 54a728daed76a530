/*
 * Loads all image-to-count pairs from the parent's stores into a map at construction, so later
 * lookups need no further reads.
 */
package com.midadex.isimilar.index;

import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.kv.Cursor;
import com.midadex.isimilar.io.kv.KeyValue;
import com.midadex.isimilar.io.kv.SortedKV;
import com.midadex.isimilar.util.BytesUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class WordCountReader extends IndexFileReader {

    private final Map<Long, Integer> wordCounts = new HashMap<Long, Integer>(1000);

    public WordCountReader(Directory dir, String filePrefix) throws IOException {
        super(dir, filePrefix);

        for (SortedKV store : stores) {
            Cursor cursor = store.getCursor();
            KeyValue kv = null;

            while (cursor.next()) {
                kv = cursor.currKeyValue();
                // Keys decode to a long image and values to an int count, the layout
                // WordCountWriter.append produces; if the stores repeat an image, the last one
                // read wins.
                Long image = BytesUtil.bytes2Long(kv.buffer(), kv.keyOffset());

                wordCounts.put(image, BytesUtil.bytes2Int(kv.buffer(), kv.valueOffset()));
            }

            cursor.close();
        }
    }

    /**
     * Returns -1 when the image has no stored count.
     */
    public int getKeyCount(long image) {
        Integer count = wordCounts.get(image);
        return count == null ? -1 : count;
    }
}
