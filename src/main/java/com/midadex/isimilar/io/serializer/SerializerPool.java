package com.midadex.isimilar.io.serializer;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.hadoop.io.Writable;

/**
 * This class lists all the existing Serializer classes.
 */
public final class SerializerPool {
	private static Map<Class<?>, Serializer<?>> primitiveSerializers = new HashMap<Class<?>, Serializer<?>>();
	private static Map<Class<?>, Serializer<Object>> arraySerializers = new WeakHashMap<Class<?>, Serializer<Object>>();
	private static Map<Class<?>, Serializer<?>> writableSerializerCache = new WeakHashMap<Class<?>, Serializer<?>>();

	static {
		init();
	}

	private static void init() {
		addPrimitive(Byte.class, byte.class, new ByteSerializer());
		addPrimitive(Boolean.class, boolean.class, new BoolSerializer());
		addPrimitive(Character.class, char.class, new CharSerializer());
		addPrimitive(Float.class, float.class, new FloatSerializer());
		addPrimitive(Double.class, double.class, new DoubleSerializer());
		addPrimitive(Long.class, long.class, new LongSerializer());
		addPrimitive(Integer.class, int.class, new IntSerializer());
		addPrimitive(Short.class, short.class, new ShortSerializer());

		addPrimitive(String.class, null, new StringSerializer());
		addPrimitive(Object.class, null, new DefaultObjectSerializer());
	}

	private static void addPrimitive(Class<?> rawClass1, Class<?> rawClass2,
			Serializer<?> serializer) {
		if (rawClass1 != null) {
			primitiveSerializers.put(rawClass1, serializer);
		}
		if (rawClass2 != null) {
			primitiveSerializers.put(rawClass2, serializer);
		}
	}

	/**
	 * Get a Serializer object for a specified Class.
	 * 
	 * @param rawClass
	 * @return the Serializer of the given class
	 */
	@SuppressWarnings("unchecked")
	public static <T> Serializer<T> getSerializer(Class<? extends T> rawClass) {
		Serializer<T> serializer = lookupCache(rawClass);
		if (serializer == null) {
			if (Writable.class.isAssignableFrom(rawClass)) {
				serializer = (Serializer<T>) new WritableSerializer(rawClass);
				synchronized (writableSerializerCache) {
					writableSerializerCache.put(rawClass, serializer);
				}
			} else {
				serializer = (Serializer<T>) primitiveSerializers
						.get(Object.class);
			}
		}
		return serializer;
	}

	/**
	 * Lookup the cache for the existing Serializer.
	 * 
	 * @param rawClass
	 * @return the Serializer of the given class, or null if none is cached
	 */
	@SuppressWarnings({ "unchecked" })
	private static <T> Serializer<T> lookupCache(Class<? extends T> rawClass) {
		Serializer<T> serializer = (Serializer<T>) primitiveSerializers
				.get(rawClass);
		return serializer != null ? serializer
				: (Serializer<T>) writableSerializerCache.get(rawClass);
	}

	/**
	 * Get the Serializer for the array of the given class.
	 * 
	 * @param componentType
	 * @return the Serializer for the array of the given class
	 */
	public static Serializer<Object> getArraySerializer(Class<?> componentType) {
		Serializer<Object> serializer = arraySerializers.get(componentType);
		if (serializer == null) {
			serializer = new ArraySerializer(componentType);
			synchronized (arraySerializers) {
				arraySerializers.put(componentType, serializer);
			}
		}
		return serializer;
	}
}
