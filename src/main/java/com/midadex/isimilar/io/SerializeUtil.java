/*
 * Converts objects to and from bytes, either through a Serializer that SerializerPool looks up by
 * class or through Hadoop's Writable protocol. Reads wrap a slice of a byte array in a
 * MemoryDataInput. Writes gather output in a MemoryDataOutput and return it as ImmutableBytes.
 * Overloads that take a Class look up the serializer and then delegate to the Serializer-based
 * ones, and overloads without an offset start at index 0.
 */
package com.midadex.isimilar.io;

import com.midadex.isimilar.io.serializer.Serializer;
import com.midadex.isimilar.io.serializer.SerializerPool;
import com.midadex.isimilar.util.ImmutableBytes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

/**
 * Utility class for serialize and deserialize objects.
 */
public class SerializeUtil {
  public static <T> T readObjectFromByteArray(Class<? extends T> objClass , byte []data, int offset, int len)
      throws IOException {
    Serializer<T> serializer = SerializerPool.getSerializer(objClass);
    return readObjectFromByteArray(serializer, data, offset, len);
  }

  public static <T> T readObjectFromByteArray(Serializer<T> serializer, byte []data, int offset, int len)
      throws IOException {
    // The input sees only data[offset, offset+len), so a wrong len makes the serializer read past
    // the object or stop short.
    MemoryDataInput in = new MemoryDataInput();
    in.setBuffer(data, offset, len);
    return serializer.readObject(in);
  }

  public static <T> T readObjectFromByteArray(Class<? extends T> objClass , T obj, byte []data, int offset, int len)
      throws IOException {
    Serializer<T> serializer = SerializerPool.getSerializer(objClass);
    return readObjectFromByteArray(serializer, obj, data, offset, len);
  }

  /**
   * Hands obj to the serializer's two-argument readObject and returns whatever that call returns.
   */
  public static <T> T readObjectFromByteArray(Serializer<T> serializer, T obj, byte []data, int offset, int len)
      throws IOException {
    MemoryDataInput in = new MemoryDataInput();
    in.setBuffer(data, offset, len);
    return serializer.readObject(in, obj);
  }

  public static <T> T readObjectFromByteArray(Class<? extends T> objClass , byte []data, int len)
      throws IOException {
    // Reads the first len bytes; with len 8 the serializer sees data[0] through data[7].
    return readObjectFromByteArray(objClass,data, 0, len);
  }

  public static <T> T readObjectFromByteArray(Class<? extends T> objClass , byte []data)
      throws IOException {
    return readObjectFromByteArray(objClass,data, 0, data.length);
  }

  /**
   * Fills writableObj in place through readFields and returns the same instance.
   */
  public static <T extends Writable> T readWritableFromByteArray(T writableObj , byte []data,
      int offset, int len)
      throws IOException {
    MemoryDataInput in = new MemoryDataInput();
    in.setBuffer(data, offset, len);
    writableObj.readFields(in);
    return writableObj;
  }

  public static <T extends Writable> T readWritableFromByteArray(T writableObj, byte []data)
      throws IOException {
    return readWritableFromByteArray(writableObj,data, 0, data.length);
  }

  public static <T extends Writable> T readWritableFromByteArray(T writableObj, byte []data
      , int len)
      throws IOException {
    return readWritableFromByteArray(writableObj,data, 0, len);
  }

  public static <T> ImmutableBytes writeObjectToByteArray( T obj) {
    // The serializer is chosen by obj's runtime class, so a subclass instance uses its own
    // serializer; a null obj throws NullPointerException at getClass.
    Serializer<T> serializer = SerializerPool.getSerializer((Class<? extends T>) obj.getClass());
    return writeObjectToByteArray(obj, serializer);
  }

  public static void writeObject(Object obj, DataOutput out)
      throws IOException {
    @SuppressWarnings("unchecked")
    Serializer<Object> serializer = SerializerPool.getSerializer(obj.getClass());
    serializer.writeObject(obj, out);
  }

  public static ImmutableBytes writeWritableToByteArray(Writable obj) {
    MemoryDataOutput out = new MemoryDataOutput();
    try {
      obj.write(out);
    } catch (IOException e) {
      // An IOException is swallowed here, so callers must check for null instead of catching.
      return null;
    }
    // Passing getLength limits the result to the bytes actually written, not the whole buffer.
    return new ImmutableBytes().set(out.getData(), out.getLength());
  }


  public static <T> ImmutableBytes writeObjectToByteArray( T obj, Serializer<T> serializer) {
    MemoryDataOutput out = new MemoryDataOutput();
    try {
      serializer.writeObject(obj, out);
    } catch (IOException e) {
      return null;
    }
    return new ImmutableBytes().set(out.getData(), out.getLength());
  }

  public static <T> T readObject(Class<T> c, DataInput in) throws IOException{
    Serializer<T> serializer = SerializerPool.getSerializer(c);
    return serializer.readObject(in);
  }
}
