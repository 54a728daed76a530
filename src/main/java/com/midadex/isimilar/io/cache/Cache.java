package com.midadex.isimilar.io.cache;

/**
 * 缓存
 */
public interface Cache<K, V> {

	/** 未命中时返回 null */
	V get(K key);

	void put(K key, V value);
}
