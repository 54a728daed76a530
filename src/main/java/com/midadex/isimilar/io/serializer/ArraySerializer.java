/*
 * Serializes arrays of one fixed component type as a four-byte length followed by each element.
 * Each element goes through the serializer that SerializerPool returns for that type, and reading
 * fills a new array of that length in order.
 */
package com.midadex.isimilar.io.serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Array;

public class ArraySerializer implements Serializer<Object> {
	private Class<?> componentType = null;
	private Serializer<Object> serializer;

	public ArraySerializer(Class<?> componentType) {
		this.componentType = componentType;
		serializer = SerializerPool.getSerializer(componentType);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		// A negative length read here makes Array.newInstance throw NegativeArraySizeException.
		int len = in.readInt();
		Object array = Array.newInstance(componentType, len);

		for (int i = 0; i < len; i++) {
			Array.set(array, i, serializer.readObject(in));
		}
		return array;
	}

	@Override
	public Object readObject(DataInput in, Object cacheObj) throws IOException {
		// The cached array is ignored, so a fresh array is always built.
		return readObject(in);
	}

	@Override
	public void writeObject(Object obj, DataOutput out) throws IOException {
		int length = Array.getLength(obj);
		out.writeInt(length);

		for (int i = 0; i < length; i++) {
			serializer.writeObject(Array.get(obj, i), out);
		}
	}

}
