/*
 * Append-only byte store that grows in fixed-size blocks, so growth never copies existing data.
 * Both write methods are synchronized, advance count and return the position where their bytes
 * start; the read methods later copy any range below count back out, splitting each copy at block
 * boundaries. Block slots are addressed as position divided by blockSize, with the offset inside
 * the block being the remainder.
 */
package com.midadex.isimilar.index;

import com.midadex.isimilar.io.MemoryDataOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class BlockBuffer {
	private volatile int count = 0;
	private final List<byte[]> blocks = new ArrayList<>();
	private final int blockSize;
	
	private BlockBuffer(int blockSize) {
		this.blockSize = blockSize;
	}
	
	public synchronized int write(int value){
		// A new block is added exactly when count lands on a block boundary, which includes the
		// very first write.
		int blockPos = count % blockSize;
		if(blockPos == 0){
			blocks.add(new byte[blockSize]);
		}
		blocks.get(count/blockSize)[blockPos] = (byte) value;
		return count++;
	}

	public synchronized int write(byte[] bytes, int offset, int length) {
		int pos = count;
		while(length > 0){
			int blockPos = count % blockSize;
			if(blockPos == 0){
				blocks.add(new byte[blockSize]);
			}
			int blockIndex = count/blockSize;
			// Copies only up to the end of the current block; e.g. blockSize 4, count 6, length 5
			// copies 2 bytes, then adds a block and copies the remaining 3, returning 6.
			int bytesToCopy = Math.min(length, (blockIndex + 1) * blockSize - count);
			System.arraycopy(bytes, offset, blocks.get(blockIndex), blockPos, bytesToCopy);
			length -= bytesToCopy;
			offset += bytesToCopy;
			count += bytesToCopy;
		}
		return pos;
	}
	
	public void read(int position, int length, MemoryDataOutput buffer){
		// Only bytes already written can be read; a range ending beyond count is rejected before
		// anything is copied.
		if(position + length > count){
			throw new IllegalArgumentException("Buffer out of bound");
		}
		try {
			int blockIndex = position / blockSize;
			while(length > 0){
				// Bytes left in the current block from position; only the first block can start
				// mid-block, since later ones start at offset 0.
				int blockLeft = (blockIndex + 1) * blockSize - position;
				int bytesToCopy = Math.min(blockLeft, length);
				buffer.write(blocks.get(blockIndex), position - blockIndex * blockSize, bytesToCopy);
				length -= bytesToCopy;
				position += bytesToCopy;
				++blockIndex;
			}
		} catch (IOException e) {
			//should never reach here
		}
	}
	
	public void read(int position, int length, byte[] dest, int offset){
		if(position + length > count){
			throw new IllegalArgumentException("Buffer out of bound");
		}
		int blockIndex = position / blockSize;
		while(length > 0){
			int blockLeft = (blockIndex + 1) * blockSize - position;
			int bytesToCopy = Math.min(blockLeft, length);
			System.arraycopy(blocks.get(blockIndex), position - blockIndex * blockSize, dest, offset, bytesToCopy);
			length -= bytesToCopy;
			position += bytesToCopy;
			offset += bytesToCopy;
			++blockIndex;
		}
	}
	
	public void readFully(int position, byte[] dest){
		read(position, dest.length, dest, 0);
	}
	
	public synchronized void clear(){
		count = 0;
		this.blocks.clear();
	}
	
	public static BlockBuffer create(int blockSize){
		return new BlockBuffer(blockSize);
	}
	
	public int capacity() {
		// Total allocated bytes, which can exceed count by up to one partly filled block.
		return blocks.size() * blockSize;
	}
}
