/*
 * Resolves class names through a registry of aliases that is checked before Class.forName.
 * setAlias also registers Writable classes with Hadoop's WritableName.
 */
package com.midadex.isimilar.io;

import com.midadex.isimilar.util.CopyOnWriteMap;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableName;

public class ClassHelper {

	private static final Map<String, Class<?>> NAME_TO_CLASS = new CopyOnWriteMap<String, Class<?>>();
	
	/**
	 * Registering the same alias again replaces the earlier class.
	 */
	public static synchronized void setAlias(Class<?> c, String name) {
		NAME_TO_CLASS.put(name, c);
		if (Writable.class.isAssignableFrom(c)) {
			WritableName.setName(c, name);
		}
	}
	
	/**
	 * An alias wins over a real class of the same name. Unknown names return null here, and
	 * getClassThrow turns that into a RuntimeException.
	 */
	public static Class<?> getClass(String name) {
		Class<?> c = NAME_TO_CLASS.get(name);
		if (c == null) {
			try {
				c = Class.forName(name);
			} catch (ClassNotFoundException e) {
				return null;
			}
		}
		return c;
	}
	
	public static Class<?> getClassThrow(String name) {
		Class<?> c = getClass(name);
		if (c == null) {
			throw new RuntimeException(String.format("Class [%s] Not Found", name));
		}
		return c;
	}
	
	/**
	 * Writes the real fully qualified name, never an alias.
	 */
	public static void writeClassName(Class<?> c, DataOutput out) throws IOException {
		out.writeUTF(c.getName());
	}
}
