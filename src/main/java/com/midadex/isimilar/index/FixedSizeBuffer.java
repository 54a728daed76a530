/*
 * Byte buffer of fixed capacity where writers append under a lock and get the starting offset
 * back. Space can also be reserved with hold and filled later through the raw array.
 */
package com.midadex.isimilar.index;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FixedSizeBuffer {
	private volatile int count = 0;
	private final byte[] data;
	private final Lock writeLock = new ReentrantLock();
	
	private FixedSizeBuffer(int capacity){
		this.data = new byte[capacity];
	}
	
	public static FixedSizeBuffer create(int capacity){
		return new FixedSizeBuffer(capacity);
	}
	
	public int size(){
		return count;
	}
	
	public int write(byte[] bytes, int offset, int length){
		writeLock.lock();
		int pos = count;
		try{
			// Overflow throws before anything is copied, so count is left unchanged.
			if(length + count > data.length){
				throw new RuntimeException("Buffer overflow");
			}
			System.arraycopy(bytes, offset, data, count, length);
			count += length;
		}finally{
			writeLock.unlock();
		}
		return pos;
	}
	
	/**
	 * Reserves len bytes without writing them and returns their start; the caller fills them
	 * directly in buffer().
	 */
	public int hold(int len) {
		writeLock.lock();
		int pos = count;
		try{
			if(len + count > data.length){
				throw new RuntimeException("Buffer overflow");
			}
			count += len;
		}finally{
			writeLock.unlock();
		}
		return pos;
	}
	
	public int write(byte[] bytes){
		return write(bytes, 0, bytes.length);
	}
	
	public byte[] buffer(){
		return data;
	}
	
	public void clear(){
		writeLock.lock();
		count = 0;
		writeLock.unlock();
	}
	
	public int capacity() {
		return data.length;
	}
}
