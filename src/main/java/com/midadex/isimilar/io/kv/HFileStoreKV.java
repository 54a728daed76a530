/*
 * Serves lookups from one HFile in a Directory: get, first and last reuse one scanner per thread,
 * while each cursor builds its own scanner. All instances share a single static block cache. Two
 * static helpers write files: Mem2HFile copies a memstore in cursor order, and compact merges
 * several instances through CursorHeap into one output stream.
 */
package com.midadex.isimilar.io.kv;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.MemoryDirectory;
import com.midadex.isimilar.io.file.BlockCache;
import com.midadex.isimilar.io.file.HFile;
import com.midadex.isimilar.io.file.HFileScanner;
import com.midadex.isimilar.io.file.SimpleBlockCache;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.io.RawComparator;

/**
 * 对一个 hfile 的封装,可用于查询数据
 * 
 */
public class HFileStoreKV extends ReadOnlyKV {
  private volatile HFile.Reader reader;
  private Directory dir;
  private String fileName;
  /**
   * Each thread builds its scanner lazily on first use from whatever reader is current at that
   * moment, so point lookups from different threads do not share a scanner position.
   */
  private final ThreadLocal<HFileScanner> scannerCache;

  // Cache should keep same when for multiple HFileStoreKV
  private static final BlockCache BLOCK_CACHE = new SimpleBlockCache();

  public HFileStoreKV(Directory dir, String fileName) throws IOException {
    this.fileName = fileName;
    this.dir = dir;
    openFile();
    scannerCache = new ThreadLocal<HFileScanner>() {
      @Override
      protected HFileScanner initialValue() {
        return reader == null ? null : reader.getScanner(true, true);
      }
    };
  }

  public String getFileName() {
    return fileName;
  }

  private void openFile() throws IOException {
    // Fails with FileNotFoundException naming the file before any reader is built.
    if (!dir.fileExist(fileName))
      throw new FileNotFoundException(fileName);
    reader = new HFile.Reader(dir, fileName, BLOCK_CACHE, dir instanceof MemoryDirectory);
    reader.loadFileInfo();
  }

  public RawComparator<?> getRawComparator() {
    return reader == null ? null : reader.getComparator();
  }

  private void closeFile() throws IOException {
    if (reader != null) {
      reader.close();
      // Nulling the reader makes a second close() do nothing.
      reader = null;
    }
  }

  public KeyValue get(byte[] key, int kOff, int kLen) throws IOException {
    HFileScanner scanner = scannerCache.get();
    int code = scanner.seekTo(key, kOff, kLen);
    return code == 0 ? scanner.getKeyValue() : null; // 0 找到精确的key
  }

  public Cursor getCursor() {
    return new CursorImpl();
  }

  private class CursorImpl implements Cursor {
    private HFileScanner scanner;
    private boolean fromHead = true;

    public CursorImpl() {
      scanner = reader.getScanner(false, true);
    }

    public KeyValue currKeyValue() {
      return scanner.getKeyValue();
    }

    public boolean next() throws IOException {
      // The first next() positions at the first entry instead of advancing, so a fresh cursor
      // visits every entry; both seek methods clear the flag so a following next() steps forward
      // from the sought position.
      if (fromHead) {
        fromHead = false;
        return scanner.seekTo();
      } else {
        return scanner.next();
      }
    }

    public int seekTo(byte[] key, int offset, int length) throws IOException {
      fromHead = false;
      int code = scanner.seekTo(key, offset, length);
      // Only a positive code causes the extra step; exact matches (0) and negative codes leave the
      // scanner where seekTo put it.
      if (code > 0)
        scanner.next(); // Make the cursor no effect
      return code;
    }

    public boolean seekToHead() throws IOException {
      fromHead = false;
      return scanner.seekTo();
    }

    public void close() throws IOException {
    }
  }

  public void close() throws IOException {
    closeFile();
  }

  public KeyValue first() throws IOException {
    HFileScanner scanner = scannerCache.get();
    return scanner.seekTo() ? scanner.getKeyValue() : null;
  }

  public KeyValue last() throws IOException {
    HFileScanner scanner = scannerCache.get();
    // Returns the last entry only when seeking its recorded last key reports an exact match.
    return scanner.seekTo(reader.getLastKey()) == 0 ? scanner.getKeyValue() : null;
  }

  /**
   * memstore flush 到 Hfile 文件
   * 
   * @param memStore
   * @param dest
   * @param fileName
   * @param conf
   * @throws IOException
   */
  public static void Mem2HFile(MemSortedKV memStore, Directory dest, String fileName, Config conf) throws IOException {
    // Block size and compression come from the config and the key order from the memstore's
    // comparator; each entry's key and value are read from the same buffer.
    HFile.Writer writer = new HFile.Writer(dest, fileName, SortedKVConfig.getHFileBlockSize(conf),
        SortedKVConfig.getHFileCompressType(conf), memStore.getRawComparator());
    Cursor cursor = memStore.getCursor();
    while (cursor.next()) {
      KeyValue kv = cursor.currKeyValue();
      writer.append(kv.buffer(), kv.keyOffset(), kv.keyLength(), kv.buffer(), kv.valueOffset(), kv.valueLength());
    }
    writer.close();
  }

  /**
   * 精简优化HFile文件
   * 
   * @param files
   * @param out
   * @param conf
   * @throws IOException
   */
  public static void compact(HFileStoreKV[] files, FSDataOutputStream out, Config conf) throws IOException {
    // With no files or only one there is nothing to merge, and nothing is written to out.
    if (files == null || files.length < 2)
      return;
    RawComparator<?> comparator = files[0].getRawComparator();
    HFile.Writer writer = new HFile.Writer(out, SortedKVConfig.getHFileBlockSize(conf),
        SortedKVConfig.getHFileCompressType(conf), null);
    // 用 cursor heap 做归并
    CursorHeap.PriorityCursor[] cursors = new CursorHeap.PriorityCursor[files.length];
    // Earlier files get higher priority: with three files the priorities are 3, 2, 1, so on a
    // duplicate key the entry from files[0] survives, and entries with empty values are dropped by
    // the heap.
    for (int i = 0; i < files.length; i++)
      cursors[i] = new CursorHeap.PriorityCursor(files.length - i, files[i].getCursor());
    CursorHeap cursor = new CursorHeap(cursors, comparator);
    while (cursor.next()) {
      KeyValue kv = cursor.currKeyValue();
      writer.append(kv.buffer(), kv.keyOffset(), kv.keyLength(), kv.buffer(), kv.valueOffset(), kv.valueLength());
    }
    writer.close();
  }
}
