/*
 * A sorted byte-key store that keeps fresh writes in an in-memory sorted map and spills them to
 * numbered HFile-backed files in a Directory, with file names of the form prefix_N. Writes go to
 * memStore; once its heap size passes the buffer size, it becomes the read-only snapshot and a
 * background FlushThread writes it to the next-numbered file, which is then loaded into
 * fileStores. Reads check memStore, then snapshot, then files from highest id down, so newer data
 * wins. Removals store key-only markers that reads treat as absent. Opening and closing both merge
 * multiple files into one.
 */
package com.midadex.isimilar.io.kv;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.MemoryDirectory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.io.RawComparator;
import org.apache.log4j.Logger;

/**
 * 超大的 key-value store.<br>
 * 使用 hfile
 * 
 */
public class HugeSortedKV implements SortedKV {
  private static final Logger LOG = Logger.getLogger(HugeSortedKV.class);

  /**
   * Volatile because FlushThread reads and clears snapshot while writer threads swap memStore and
   * snapshot inside snapshot(boolean).
   */
  private volatile MemSortedKV memStore;
  private volatile MemSortedKV snapshot;
  private RawComparator<?> comparator;
  private final Directory dir;
  private Config conf;
  private final boolean readOnly;
  /**
   * Heap-size threshold in the units memStore.heapSize() reports; passing it makes put hand
   * memStore off for flushing.
   */
  private int cacheSize;
  // lastFileId -> ... -> firstFileId
  private final NavigableMap<Integer, HFileStoreKV> fileStores = new ConcurrentSkipListMap<Integer, HFileStoreKV>(
      new Comparator<Integer>() {
        // Reverses the integer order so iteration and firstEntry start at the highest, newest file
        // id.
        public int compare(Integer o1, Integer o2) {
          return o2 - o1;
        }
      });
  private String fileNamePrefix;
  private final FlushThread flushThread;

  public HugeSortedKV(Directory dir, Config conf) throws IOException {
    fileNamePrefix = SortedKVConfig.getFileName(conf);
    if (fileNamePrefix == null)
      throw new RuntimeException("file name cannot be null");
    comparator = SortedKVConfig.getComparator(conf);

    this.dir = dir;
    this.conf = conf;
    readOnly = SortedKVConfig.isReadOnly(conf);

    // Any pending merge happens before the memory store exists. A successful compact clears
    // fileStores, so the reload is needed to register the renamed merged file.
    loadStoreFile();
    if (compact())
      loadStoreFile();

    cacheSize = SortedKVConfig.getBufferSize(conf);
    memStore = readOnly ? null : new MemSortedKV(comparator);

    // Background flushing is always off for a MemoryDirectory, whatever the config says.
    boolean autoFlush = dir instanceof MemoryDirectory ? false : SortedKVConfig.isAutoFlush(conf);
    if (!readOnly && autoFlush) {
      flushThread = new FlushThread();
      flushThread.start();
    } else
      flushThread = null;
  }

  private void loadStoreFile() throws IOException {
    String[] dataFileNames = dir.listAllFiles(new Directory.FileFilter() {
      private final String prefix = fileNamePrefix + "_";

      public boolean accept(String fileName) {
        return fileName.startsWith(prefix);
      }
    });
    if (dataFileNames == null || dataFileNames.length == 0)
      return;

    // load existing file
    for (String file : dataFileNames) {
      // The id is the suffix after the last underscore, so "prefix_7" gives 7. A non-numeric
      // suffix throws NumberFormatException. Ids already loaded are skipped, which lets this be
      // called again after each flush.
      Integer id = Integer.valueOf(file.substring(file.lastIndexOf('_') + 1));
      if (!fileStores.containsKey(id))
        fileStores.put(id, new HFileStoreKV(dir, file));
    }
  }

  public final void put(final KeyValue kv) throws IOException {
    checkModification();
    // Non-positive value lengths are kept for removal markers, so callers may not store them.
    if (kv.valueLength() <= 0)
      throw new IllegalArgumentException("Value len in KeyValue must > 0");

    memStore.put(kv);
    // Without a flush thread, memory is only emptied by flush() or close().
    if (flushThread != null && memStore.heapSize() > cacheSize)
      snapshot(false);
  }

  private void checkModification() throws IOException {
    if (readOnly)
      throw new UnsupportedOperationException("Read only");
    // Once the flush thread has given up, every later write rethrows its last IOException.
    if (flushThread != null && flushThread.error != null)
      throw flushThread.error;
  }

  public final KeyValue get(byte[] key, int kOff, int kLen) throws IOException {
    // readonly, disable cache
    KeyValue kv = readOnly ? null : getMemoryKV(key, kOff, kLen);
    if (kv == null) {
      kv = getFileKV(key, kOff, kLen);
    }
    // A hit on a removal marker in memory stops the search before older files, and the marker
    // itself is reported as null.
    return kv == null || kv.valueLength() <= 0 ? null : kv;
  }

  protected KeyValue getMemoryKV(byte[] keyBuf, int kOff, int kLen) {
    BytesKey key = new BytesKey(keyBuf, kOff, kLen);
    KeyValue memKV = memStore.get(key);
    // memStore is checked before snapshot because it holds the more recent writes.
    return memKV != null ? memKV : snapshot == null ? null : snapshot.get(key);
  }

  protected KeyValue getFileKV(byte[] key, int kOff, int kLen) throws IOException {
    KeyValue kv = null;
    // Newest file first, so a key rewritten in a later flush shadows its older copy.
    for (Map.Entry<Integer, HFileStoreKV> file : fileStores.entrySet()) {
      if ((kv = file.getValue().get(key, kOff, kLen)) != null)
        return kv;
    }
    return null;
  }

  private synchronized void snapshot(boolean force) throws IOException {
    if (!force && memStore.heapSize() < cacheSize)
      return;
    if (memStore.count() == 0)
      return; // Nothing need to do
    // Only one snapshot can be pending; while it is still being written, memStore keeps growing
    // past the threshold.
    if (snapshot != null) {
      LOG.warn("Merge too slow, wait for latest to completed");
    } else {
      LOG.info("Begin to flush memory KV, now heap size is " + memStore.heapSize());
      snapshot = memStore;
      memStore = new MemSortedKV(comparator);

      if (flushThread != null) {
        synchronized (flushThread.flushLock) {
          flushThread.flushLock.notifyAll();
        }
      }
    }
  }

  private class FlushThread extends Thread {
    volatile boolean exit = false;
    volatile IOException error = null;
    final Object flushLock = new Object();

    public FlushThread() {
      super("Merge And Compact Thread");
      setDaemon(true);
    }

    @Override
    public void run() {
      int tryTimes = 0;
      // The loop keeps running after exit is set until snapshot is null, so close() can force a
      // final snapshot and still have it written.
      while (!exit || snapshot != null) {
        if (snapshot == null) {
          if (exit)
            continue;

          try {
            synchronized (flushLock) {
              // Rechecking under the lock avoids waiting forever if a notify happened between the
              // outer check and the wait.
              if (snapshot == null && !exit)
                flushLock.wait();
            }
          } catch (InterruptedException e) {
          }
          continue;
        }
        ++tryTimes;
        try {
          String fileName = flushSnapshotTofile();
          // The new file is registered before snapshot is cleared, so readers always find the data
          // in one place or the other.
          loadStoreFile();
          snapshot = null;
          tryTimes = 0;
          LOG.info("Auto flush memory kv to file " + fileName + " successed");
        } catch (IOException e) {
          // Retry failed times more
          if (tryTimes != 3) {
            // Sleep time increase depend on tried times
            try {
              // Backoff is 500 ms after the first failure and 1000 ms after the second. The third
              // failure is recorded in error and ends the thread.
              sleep(tryTimes * 500);
            } catch (InterruptedException e1) {
            }
            continue;
          }
          LOG.error("Flush memory kv failed in dir " + dir, e);
          error = e;
          return;
        }
      }
    }

    public void waitForExit() throws IOException {
      try {
        join();
      } catch (InterruptedException e) {
      }

      if (error != null) {
        throw error;
      }
    }
  }

  private String getNextFileName() {
    Map.Entry<Integer, HFileStoreKV> latestFile = fileStores.firstEntry();
    // With files 3, 2 and 1 loaded, firstEntry is 3 and the name is prefix_4. With no files it is
    // prefix_1.
    return String.format("%s_%d", fileNamePrefix, latestFile == null ? 1 : latestFile.getKey() + 1);
  }

  private String flushSnapshotTofile() throws IOException {
    MemSortedKV snapshot = this.snapshot;
    if (snapshot == null)
      return null;
    String newFileName = getNextFileName();
    HFileStoreKV.Mem2HFile(snapshot, dir, newFileName, conf);
    return newFileName;
  }

  // ---------------- Environment API ---------

  public void put(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws IOException {
    put(new KeyValue(key, kOff, kLen, value, vOff, vLen));
  }

  public KeyValue remove(byte[] key, int kOff, int kLen) throws IOException {
    checkModification();
    KeyValue result = null;
    if (snapshot != null) {
      // The key is removed from both memory layers, and the memStore value is preferred as the
      // newer one.
      result = snapshot.remove(key, kOff, kLen);
    }
    KeyValue tmp = memStore.remove(key, kOff, kLen);
    boolean inSnapshot = result != null;
    if (tmp != null)
      result = tmp;
    // put a placeholder
    tmp = getFileKV(key, kOff, kLen);
    // If the key may still exist in a file, or was in the snapshot that may already be on disk, a
    // key-only KeyValue is written to memStore to mask the older copy.
    if (tmp != null || inSnapshot) {
      if (result == null)
        result = tmp;
      // REMOVE it later from file
      memStore.put(new KeyValue(key, kOff, kLen));
    }
    return result == null || result.valueLength() <= 0 ? null : result;
  }

  public synchronized void close() throws IOException {
    if (readOnly)
      return;
    if (flushThread == null) {
      this.flush();
    } else {
      // Order matters: force the snapshot, set exit, wake the thread, join it. Then flushMemory
      // writes anything put after the forced snapshot.
      this.snapshot(true); // flush memory to file in background
      flushThread.exit = true;
      synchronized (flushThread.flushLock) {
        flushThread.flushLock.notifyAll();
      }
      flushThread.waitForExit();
      flushMemory(); // flush what remains in memory
    }
    // take compact
    if (!compact()) {
      closeAllOpenFile();
    }

    // clear all
    memStore = null;
    fileStores.clear();
  }

  public synchronized void flush() throws IOException {
    if (flushThread != null) {
      LOG.warn("flush is called when auto flush is enabled, ignoring...");
      return;
    }
    flushMemory();
  }

  private void flushMemory() throws IOException {
    // snapshot(true) returns early when memStore is empty, and flushSnapshotTofile then does
    // nothing because snapshot is null.
    snapshot(true);
    flushSnapshotTofile();
    snapshot = null;
    loadStoreFile();
  }

  private boolean compact() {
    if (readOnly || fileStores.size() <= 1) {
      return false;
    }
    // files follows fileStores order, newest first, which is the order HFileStoreKV.compact
    // receives them in.
    HFileStoreKV[] files = new HFileStoreKV[fileStores.size()];
    int i = 0;
    for (Map.Entry<Integer, HFileStoreKV> entry : fileStores.entrySet()) {
      files[i++] = entry.getValue();
    }
    String tmpName = null;
    try {
      tmpName = compact0(files);
    } catch (IOException e) { // compat failed
      LOG.warn("Compact failed", e);
      return false;
    }
    String newName = getNextFileName();
    // The merged file is renamed to the next id, above every existing file. Only after that are
    // the old files closed and deleted.
    if (dir.rename(tmpName, getNextFileName())) {
      LOG.info("compact to file " + newName);
      closeAllOpenFileAndDelete();
      return true;
    }
    return false;
  }

  private void closeAllOpenFile() {
    HFileStoreKV file = null;
    Iterator<Map.Entry<Integer, HFileStoreKV>> itr = fileStores.entrySet().iterator();
    while (itr.hasNext()) {
      file = itr.next().getValue();
      try {
        file.close();
      } catch (IOException e) {
        LOG.warn("close file '" + file.getFileName() + "' failed", e);
      }
    }
    // fileStores is emptied even when closing some files failed.
    fileStores.clear();
  }

  private void closeAllOpenFileAndDelete() {
    HFileStoreKV file = null;
    Iterator<Map.Entry<Integer, HFileStoreKV>> itr = fileStores.entrySet().iterator();
    while (itr.hasNext()) {
      file = itr.next().getValue();
      try {
        file.close();
        dir.deleteFile(file.getFileName());
      } catch (IOException e) {
        LOG.warn("close file '" + file.getFileName() + "' failed", e);
      }
    }
    fileStores.clear();
  }

  private String compact0(HFileStoreKV[] files) throws IOException {
    // The temporary name is the current time in milliseconds and does not start with the prefix,
    // so loadStoreFile ignores it until the rename.
    String fileName = System.currentTimeMillis() + "";
    FSDataOutputStream out = dir.createOutput(fileName);
    try {
      HFileStoreKV.compact(files, out, conf);
    } finally {
      out.close();
    }
    return fileName;
  }

  public KeyValue first() throws IOException {
    throw new UnsupportedOperationException("It will be implemented later");
  }

  public KeyValue last() throws IOException {
    throw new UnsupportedOperationException("It will be implemented later");
  }

  public Cursor getCursor() {
    ArrayList<CursorHeap.PriorityCursor> cursors = new ArrayList<CursorHeap.PriorityCursor>(readOnly ? fileStores
        .size() : fileStores.size() + 2);
    if (!readOnly) {
      // Priorities follow recency: memStore gets the largest value, snapshot the next, and each
      // file its own id.
      cursors.add(new CursorHeap.PriorityCursor(Integer.MAX_VALUE, memStore.getCursor()));
      if (snapshot != null)
        cursors.add(new CursorHeap.PriorityCursor(Integer.MAX_VALUE - 1, snapshot.getCursor()));
    }
    for (Map.Entry<Integer, HFileStoreKV> entry : fileStores.entrySet())
      cursors.add(new CursorHeap.PriorityCursor(entry.getKey().intValue(), entry.getValue().getCursor()));
    try {
      // A single source is returned unwrapped. An IOException while building the heap yields null
      // instead of a cursor.
      return cursors.size() == 1 ? cursors.get(0).cursor : new CursorHeap(
          cursors.toArray(new CursorHeap.PriorityCursor[cursors.size()]), comparator);
    } catch (IOException e) {
      return null;
    }
  }
}
