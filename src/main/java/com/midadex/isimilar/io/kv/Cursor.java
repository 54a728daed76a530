package com.midadex.isimilar.io.kv;

import java.io.Closeable;
import java.io.IOException;

/**
 * 只可向前移动的游标
 * 
 */
public interface Cursor extends Closeable {
  /**
   * seek 到指定为止
   * 
   * @param key
   * @param offset
   * @param length
   * @return
   *         0: 精确定位到指定的key<br>
   *         1: 没有找到key,并且定位到下一个Key
   * @throws IOException
   */
  int seekTo(byte[] key, int offset, int length) throws IOException;

  /**
   * 将游标定位到开头
   * 
   * @return false if there is no first key
   * @throws IOException
   */
  boolean seekToHead() throws IOException;

  /**
   * @return 是否有下一个键/值
   */
  boolean next() throws IOException;

  KeyValue currKeyValue();
}
