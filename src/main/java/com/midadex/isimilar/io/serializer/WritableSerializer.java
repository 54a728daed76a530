/*
 * Adapts Hadoop Writable types. Writing calls the object's own write, and reading fills either the
 * supplied object or a new one from the no-argument constructor through readFields.
 */
package com.midadex.isimilar.io.serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public class WritableSerializer<T extends Writable> implements Serializer<T> {
	private Class<T> writableClass;

	public WritableSerializer(Class<T> writableClass) {
		this.writableClass = writableClass;
	}

	@Override
	public T readObject(DataInput in) throws IOException {
		return readObject(in, null);
	}

	@Override
	public void writeObject(T obj, DataOutput out) throws IOException {
		obj.write(out);
	}

	@Override
	public T readObject(DataInput in, T cacheObj) throws IOException {
		if (cacheObj == null) {
			try {
				cacheObj = writableClass.newInstance();
			} catch (Exception e) {
				throw new IOException("create new instance failed", e);
			}
		}
		// The given object is overwritten in place and returned, so the caller's instance is
		// reused.
		cacheObj.readFields(in);
		return cacheObj;
	}

}
