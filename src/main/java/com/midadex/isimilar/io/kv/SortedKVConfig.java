/*
 * Reads and writes the sorted-store settings as string properties of a Config under isimilar.io.kv
 * keys, with typed getters that supply defaults or fall back when a value is missing or cannot be
 * parsed. Setters store values in the forms the getters parse back, such as enum names and decimal
 * strings.
 */
package com.midadex.isimilar.io.kv;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.io.file.Compression;

import org.apache.hadoop.io.RawComparator;

/**
 * @see SortedKV 相关上下文配置
 */
public class SortedKVConfig {
    private static final String KEY_COMPARETOR_CLASS = "isimilar.io.kv.comparator";
    private static final String WRITE_BUF_SIZE = "isimilar.io.kv.writebufsize";
    private static final String READ_ONLY = "isimilar.io.kv.readonly";
    private static final String FILE_NAME = "isimilar.io.kv.filename";
    private static final String ACCESS_MODEL = "isimilar.io.kv.accessmodel";
    private static final String AUTO_FLUSH = "isimilar.io.kv.autoflush";
    private static final String HFILE_BLOCK_SIZE = "isimilar.io.kv.hfile.blocksize";
    private static final String HFILE_COMPRESS_TYPE = "isimilar.io.kv.hfile.compress";



    public static enum AccessModel {
        PRIOR_READ, PRIOR_WRITE
    }


    public static int getHFileBlockSize(Config conf) {
        // Defaults to 16384 bytes when unset.
        return conf.getInt(HFILE_BLOCK_SIZE, 16 * 1024);
    }

    public static void setHFileBlockSize(Config conf, int blockSize) {
        conf.setProperty(HFILE_BLOCK_SIZE, String.valueOf(blockSize));
    }

    public static Compression.Algorithm getHFileCompressType(Config conf) {
        Compression.Algorithm type = null;
        try {
            // A missing or unknown name makes valueOf throw, which yields null rather than an
            // error.
            type = Compression.Algorithm.valueOf(conf.getProperty(HFILE_COMPRESS_TYPE));
        } catch (Exception e) {
            type = null;
        }
        return type;
    }

    public static int getBufferSize(Config conf) {
        // The stored figure is in megabytes: the default 100 gives 104857600 bytes, and a figure
        // of 2048 or more no longer fits in an int after the shift.
        return conf.getInt(WRITE_BUF_SIZE, 100) << 20;
    }


    public static AccessModel getAccessModel(Config conf) {
        try {
            // Unset or unrecognised names fall back to PRIOR_READ.
            return AccessModel.valueOf(conf.getProperty(ACCESS_MODEL));
        } catch (Exception e) {
            return AccessModel.PRIOR_READ;
        }
    }



    public static boolean isAutoFlush(Config conf) {
        return conf.getBoolean(AUTO_FLUSH, true);
    }


    public static String getFileName(Config conf) {
        return conf.getProperty(FILE_NAME);
    }

    public static boolean isReadOnly(Config conf) {
        return conf.getBoolean(READ_ONLY, false);
    }

    public static RawComparator<?> getComparator(Config conf) {
        Class<?> c = conf.getClass(KEY_COMPARETOR_CLASS, null);
        try {
            // No configured class, or the BytesComparator class itself, yields the shared
            // BytesComparator instance; any other class is created through its no-argument
            // constructor, and a failure there returns null.
            return (c == null || c == BytesComparator.get().getClass()) ?
                    BytesComparator.get() : (RawComparator<?>) c.newInstance();

        } catch (Exception e) {

            return null;
        }
    }

    public static void setComparatorClass(Class<? extends RawComparator<?>> c, Config conf) {
        conf.setProperty(KEY_COMPARETOR_CLASS, c.getName());
    }

    public static void setBufferSize(int size, Config conf) {
        // Stored as given, so getBufferSize reads it back as megabytes.
        conf.setProperty(WRITE_BUF_SIZE, Integer.toString(size));
    }

    public static void setHFileCompressType(Compression.Algorithm type, Config conf) {
        conf.setProperty(HFILE_COMPRESS_TYPE, type.name());
    }



    public static void setReadOnly(boolean readOnly, Config conf) {
        conf.setProperty(READ_ONLY, String.valueOf(readOnly));
    }


    public static void setFileName(Config conf, String fileName) {
        conf.setProperty(FILE_NAME, fileName);
    }


    public static void setAutoFlush(Config conf, boolean multiFile) {
        conf.setProperty(AUTO_FLUSH, String.valueOf(multiFile));
    }


    public static void getAccessModel(AccessModel model, Config conf) {
        // Writes the model's name, which the one-argument getAccessModel parses.
        conf.setProperty(ACCESS_MODEL, model.name());
    }



}
