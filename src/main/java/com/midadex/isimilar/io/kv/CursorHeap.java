/*
 * Merges several sorted cursors into one ascending key stream through a priority queue ordered by
 * each cursor's current key. For equal keys the higher-priority cursor is polled first and its
 * entry is the one reported; later copies are skipped because their key matches the last one seen.
 * Entries with an empty value count as deletions and are skipped. Only next() and currKeyValue()
 * are supported; the constructor positions the inputs and decides whether the first result is
 * already in place.
 */
package com.midadex.isimilar.io.kv;

import java.io.IOException;
import java.util.Comparator;
import java.util.PriorityQueue;

import org.apache.hadoop.io.RawComparator;

/**
 * 按 key 归并多个带优先级的游标, 相同 key 时取优先级最高者
 * 
 */
class CursorHeap implements Cursor {
  private PriorityQueue<PriorityCursor> heap;
  private RawComparator<?> keyComparator;

  private class CursorComparator implements Comparator<PriorityCursor> {
    public int compare(PriorityCursor o1, PriorityCursor o2) {
      KeyValue kv1 = o1.cursor.currKeyValue(), kv2 = o2.cursor.currKeyValue();
      int i = keyComparator.compare(kv1.buffer(), kv1.keyOffset(), kv1.keyLength(), kv2.buffer(), kv2.keyOffset(),
          kv2.keyLength());
      // Equal keys are ordered by priority, larger first: priorities 3 and 1 give 1 - 3 = -2, so
      // the priority-3 cursor sorts ahead.
      return i == 0 ? (o2.priority - o1.priority) : i;
    }
  }

  /**
   * 带优先级的游标
   * 
   */
  public static class PriorityCursor {
    /** 优先级, 数字越大, 优先级越高 */
    public final int priority;
    public final Cursor cursor;

    public PriorityCursor(int priority, Cursor cursor) {
      this.priority = priority;
      this.cursor = cursor;
    }
  }

  /**
   * Last entry polled from the heap; next() skips entries whose key equals it, and it becomes null
   * once the merge is exhausted.
   */
  private KeyValue currKeyValue = null;
  private PriorityCursor[] unused;
  private int unusedSize = 0;
  private boolean first;

  /**
   * NOTE: DO NOT USE the other seek methods of {@code cursors}!!!
   * 
   * @param cursors
   *          待归并的游标, 会被调用 {@link Cursor#seekToHead()} 定位到开头
   * @param keyComparator
   * @throws IOException
   */
  public CursorHeap(PriorityCursor[] cursors, RawComparator<?> keyComparator) throws IOException {
    heap = new PriorityQueue<PriorityCursor>(cursors.length, new CursorComparator());
    this.keyComparator = keyComparator;
    for (PriorityCursor prioCursor : cursors) {
      if (prioCursor.cursor.seekToHead()) {
        heap.add(prioCursor);
      }
    }
    unused = new PriorityCursor[heap.size()];
    PriorityCursor head = heap.peek();
    currKeyValue = head == null ? null : head.cursor.currKeyValue();
    // If the smallest entry is live, the first next() reports it without moving; if it is deleted,
    // next() must skip it like any later entry with the same key.
    if (currKeyValue == null || currKeyValue.valueLength() == 0) {
      // lineraizability: 上一次 next() 的结果是 get(key),value 已经被删除了
      first = false;
    } else {
      // value 没被删除, 第一次调用 next() 正确的结果应该返回上一次 next() 已经移动后的数据
      first = true;
    }

  }

  public void close() throws IOException {
    heap.clear();
  }

  public int seekTo(byte[] key, int offset, int length) throws IOException {
    throw new UnsupportedOperationException("It will be implemented later");
  }

  public boolean seekToHead() throws IOException {
    throw new UnsupportedOperationException("It will be implemented later");
  }

  public boolean next() throws IOException {
    // Example: A (priority 2) holds a=1, b=empty and B (priority 1) holds a=9, c=3. The first call
    // returns a=1. The second polls A's a and B's a, both equal to the current key; then A's b,
    // which is deleted; then B's c, which is returned.
    if (first) {
      first = false;
      return true;
    }
    if (heap.size() == 0) {
      return false;
    }
    PriorityCursor c = null;
    boolean result = false;
    while ((c = heap.poll()) != null) {
      KeyValue next = c.cursor.currKeyValue();
      if (keyComparator.compare(next.buffer(), next.keyOffset(), next.keyLength(), currKeyValue.buffer(),
          currKeyValue.keyOffset(), currKeyValue.keyLength()) != 0) {
        // next() 的结果对于线性化而言, 不是原来一样的 key, 且没有被删除
        if (next.valueLength() > 0) {
          result = true;
        }
      }

      currKeyValue = next;

      if (c.cursor.next()) {
        heap.add(c);
      } else {
        // Last, the cursor is not used
        unused[unusedSize++] = c;
      }
      if (result) {
        break;
      }
    }
    if (result == false) {
      currKeyValue = null;
    }
    return result;
  }

  public KeyValue currKeyValue() {
    return currKeyValue;
  }
}
