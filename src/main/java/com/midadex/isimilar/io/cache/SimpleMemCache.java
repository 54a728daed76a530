/*
 * A bounded map cache: put evicts one key taken from the key-set iterator once 10000 entries are
 * held and the key is new, so replacing an existing key never evicts.
 */
package com.midadex.isimilar.io.cache;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 有容量上限的内存缓存,读不加锁,可供多个线程共享;满时淘汰任意一项
 */
public class SimpleMemCache<K, V> implements Cache<K, V> {
	private static final int MAX_SIZE = 10000;
	private final ConcurrentHashMap<K, V> map = new ConcurrentHashMap<K, V>();

	@Override
	public V get(K key) {
		return map.get(key);
	}

	@Override
	public void put(K key, V value) {
		if (map.size() >= MAX_SIZE && !map.containsKey(key)) {
			Iterator<K> it = map.keySet().iterator();
			if (it.hasNext()) {
				map.remove(it.next());
			}
		}
		map.put(key, value);
	}
}
