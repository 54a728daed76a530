/*
 * Writes per-image word counts as key-value pairs into HFiles through the parent writer, encoding
 * each image as long bytes and each count as int bytes.
 */
package com.midadex.isimilar.index;

import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.file.Compression;
import com.midadex.isimilar.io.file.HFile;
import com.midadex.isimilar.util.BytesUtil;

import java.io.IOException;

public class WordCountWriter extends KeyValueWriter {

    /**
     * 1024 * 64 gives blocks of 65536 bytes, which are written without compression.
     */
    private static final int HFILE_BLOCK_SIZE = 1024 * 64;

    private static final Compression.Algorithm HFILE_COMPRESSION = Compression.Algorithm.NONE;

    public WordCountWriter(Directory dir, String filePrefix, FixedSizeBuffer buffer) {
        super(dir, filePrefix, buffer);
    }

    /**
     * This byte layout must match what WordCountReader decodes: a long key followed by an int
     * value.
     */
    public void append(long image, int wordCount) {
        byte[] imageBytes = BytesUtil.long2Bytes(image);
        byte[] countBytes = BytesUtil.int2Bytes(wordCount);

        append(imageBytes, 0, imageBytes.length, countBytes, 0, countBytes.length);
    }

    @Override
    protected HFile.Writer createHFileWriter(String fileName) throws IOException {
        return new HFile.Writer(dir, fileName, HFILE_BLOCK_SIZE, HFILE_COMPRESSION, null);
    }
}
