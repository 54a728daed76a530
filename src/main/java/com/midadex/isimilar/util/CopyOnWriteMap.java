/*
 * A map whose writers, synchronized on the instance, copy the current HashMap, change the copy and
 * publish it through a volatile field. Readers see either the old or the new whole map without
 * locking. Each write copies every entry, so its cost grows with the map's size.
 */
package com.midadex.isimilar.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 线程安全的Map: 读不加锁,写时复制后替换,适合读多写少的注册表
 */
public class CopyOnWriteMap<K, V> implements Map<K, V> {
	/**
	 * A map is never changed after it is published here; every read goes through this field.
	 */
	private volatile Map<K, V> map = new HashMap<K, V>();

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	@Override
	public V get(Object key) {
		return map.get(key);
	}

	@Override
	public synchronized V put(K key, V value) {
		Map<K, V> copy = new HashMap<K, V>(map);
		V old = copy.put(key, value);
		map = copy;
		return old;
	}

	@Override
	public synchronized V remove(Object key) {
		Map<K, V> copy = new HashMap<K, V>(map);
		V old = copy.remove(key);
		map = copy;
		return old;
	}

	@Override
	public synchronized void putAll(Map<? extends K, ? extends V> m) {
		Map<K, V> copy = new HashMap<K, V>(map);
		copy.putAll(m);
		map = copy;
	}

	@Override
	public synchronized void clear() {
		// clear publishes a new empty map instead of copying the old one.
		map = new HashMap<K, V>();
	}

	// 以下视图是当时内容的快照,不可修改
	@Override
	public Set<K> keySet() {
		return Collections.unmodifiableSet(map.keySet());
	}

	@Override
	public Collection<V> values() {
		return Collections.unmodifiableCollection(map.values());
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return Collections.unmodifiableMap(map).entrySet();
	}
}
