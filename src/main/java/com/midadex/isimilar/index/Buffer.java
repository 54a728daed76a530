/*
 * Contiguous byte buffer that grows by copying into a larger array when a write does not fit.
 * Writes are serialized by a lock and return the offset where their bytes begin.
 */
package com.midadex.isimilar.index;

import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class Buffer {
	private volatile int count = 0;
	private byte[] data;
	private final int maxIncreaseSize;
	private final Lock writeLock = new ReentrantLock();
	
	private Buffer(int initCapacity, int maxIncreaseSize){
		this.data = new byte[initCapacity];
		this.maxIncreaseSize = maxIncreaseSize;
	}
	
	public static Buffer create(int initCapacity){
		return create(initCapacity, Integer.MAX_VALUE);
	}
	
	public static Buffer create(int initCapacity, int maxIncreaseSize){
		return new Buffer(initCapacity, maxIncreaseSize);
	}
	
	public int size(){
		return count;
	}
	
	public int write(byte[] bytes, int offset, int length){
		writeLock.lock();
		int pos = count;
		try{
			if(length + count > data.length){
				// New length is four times the old one, or just enough if that is still short, but
				// never above maxIncreaseSize; e.g. 16 bytes, count 10, length 20 grows to 64.
				data = Arrays.copyOf(data, Math.min(Math.max(data.length <<  2, length + count), maxIncreaseSize));
			}
			System.arraycopy(bytes, offset, data, count, length);
			count += length;
		}finally{
			writeLock.unlock();
		}
		return pos;
	}
	
	public int write(byte[] bytes){
		return write(bytes, 0, bytes.length);
	}
	
	public byte[] buffer(){
		// Growth replaces this array, so a reference taken before a later write may no longer see
		// new data.
		return data;
	}
	
	public Buffer clear(){
		writeLock.lock();
		count = 0;
		writeLock.unlock();
		return this;
	}
	
	public int capacity() {
		return data.length;
	}
}
