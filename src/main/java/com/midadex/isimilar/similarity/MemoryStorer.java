/*
 * Loads every entry of another storer into a TreeMap at construction, then serves get from memory
 * only; writes throw.
 */
package com.midadex.isimilar.similarity;

import java.io.IOException;
import java.util.TreeMap;

/**
 * 由存取速度较慢的存取器构造而来<br>
 * 一次性将所有数据读进内存 之后的数据读取将变得十分快速<br>
 * 如果数据量小的话 采用这种方案
 */
class MemoryStorer extends PointStorer {
	private TreeMap<Long, Point> cache = new TreeMap<>();
	
	public MemoryStorer(PointStorer storer) throws IOException{
		PointAccesser accesser = storer.openAccesser();
		// Each entry read by the accesser is stored under its id; a repeated id keeps the last
		// point read.
		while(accesser.next()){
			cache.put(accesser.currId(), accesser.currPoint());
		}
		accesser.close();
	}

	@Override
	public Point get(long id) throws IOException {
		return cache.get(id);
	}

	@Override
	public void add(long id, Point point) throws IOException {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public void remove(long id) throws IOException {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public PointAccesser openAccesser() {
		throw new UnsupportedOperationException("I will be implemented later");
	}

	@Override
	public void close() throws IOException {
		// Clearing the map makes every later get return null.
		cache.clear();
	}

}
