package com.midadex.isimilar.io.serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This interface is the base interface of serialization and deserialization.
 * 
 * @param <T>
 *            the class of serialized object
 */
public interface Serializer<T> {

	/**
	 * Read a object from a DataInput.
	 * 
	 * @param in
	 * @return a object read from DataInput
	 * @throws IOException
	 */
	public T readObject(DataInput in) throws IOException;

	/**
	 * Read a object from a DataInput, reusing the given object where possible.
	 * 
	 * @param in
	 * @param cacheObj
	 *            an object to read into, may be null
	 * @return a object read from DataInput
	 * @throws IOException
	 */
	public T readObject(DataInput in, T cacheObj) throws IOException;

	/**
	 * Write a object into a DataOutput.
	 * 
	 * @param obj
	 * @param out
	 * @throws IOException
	 */
	public void writeObject(T obj, DataOutput out) throws IOException;
}
