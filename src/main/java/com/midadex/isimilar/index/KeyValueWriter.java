/*
 * Buffers key-value records in a fixed-size byte buffer and writes each batch to a new sorted
 * HFile. Each append copies the record into the buffer and keeps only its start position. flush
 * sorts those positions by key bytes, streams the records to a file named from the prefix and
 * sequence id, then forgets the positions. The buffer itself is not reset here, so its owner must
 * clear it after flushing.
 */
package com.midadex.isimilar.index;

import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.file.HFile;
import com.midadex.isimilar.io.file.ValueCombiner;
import com.midadex.isimilar.io.kv.KeyValue;
import com.midadex.isimilar.util.BytesUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.util.IndexedSortable;
import org.apache.hadoop.util.IndexedSorter;
import org.apache.hadoop.util.QuickSort;

public abstract class KeyValueWriter extends IndexFileWriter{
	/**
	 * May be shared with other writers; this writer's positions point only at the records it
	 * appended.
	 */
	private final FixedSizeBuffer inMemBuffer;
	private final DataIndices indices;
	
	protected KeyValueWriter(Directory dir, String filePrefix, FixedSizeBuffer buffer) {
		super(dir, filePrefix);
		this.inMemBuffer = buffer;
		indices = new DataIndices();
	}

	@Override
	public void close() throws IOException {
		// Close writes nothing itself, so records still buffered would be lost; refusing here
		// forces a flush first.
		if(indices.count > 0)
			throw new IOException("All data must be flushed before close is invoked");
	}

	@Override
	public void flush(int seqId) throws IOException {
		if(indices.count == 0)
			return;
		HFile.Writer writer =  createHFileWriter(getFileName(filePrefix, seqId));
		IndexedSorter sorter = new QuickSort();
		sorter.sort(indices, 0, indices.count);
		KeyValue kv;
		final byte buffer[] = inMemBuffer.buffer();
		for(int i=0; i<indices.count; ++i){
			int position = indices.getPosition(i);
			kv = new KeyValue(buffer, position);
			writer.append(kv);
		}
		writer.close();
		indices.clear();
	}
	
	protected void append(KeyValue kv){
		// The raw bytes must already follow the layout below, because the sort reads the key
		// length and the key from them.
		int pos = inMemBuffer.write(kv.buffer(), kv.offset(), kv.length());
		indices.add(pos);
	}
	
	// layout: key length (int), value length (int), key bytes, value bytes
	protected void append(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen){
		// Eight header bytes plus key and value; for example, a 3-byte key and a 5-byte value
		// reserve 16 bytes.
		int pos = inMemBuffer.hold(kLen + vLen + 8);
		byte[] buffer = inMemBuffer.buffer();
		BytesUtil.int2Bytes(kLen, buffer, pos + 0);
		BytesUtil.int2Bytes(vLen, buffer, pos + 4);
		System.arraycopy(key, kOff, buffer, pos + 8, kLen);
		System.arraycopy(value, vOff, buffer, pos + 8 + kLen, vLen);
		indices.add(pos);
	}

	@Override
	protected ValueCombiner getValueCombiner(){
		return new SimpleCombiner();
	}

	private class SimpleCombiner implements ValueCombiner{
		@Override
		public KeyValue combine(List<KeyValue> kvs) {
			return kvs.get(0);
		}
	}
	
	private class DataIndices implements IndexedSortable {
		DataIndices(){
			positions = new int[50];
		}
		
		@Override
		public int compare(int i, int j) {
			final byte[] buffer = inMemBuffer.buffer();
			
			// Keys start after the 8-byte header and are compared as byte sequences of their
			// stored lengths.
			return BytesUtil.compareBytes(buffer, positions[i] + 8, keyLength(buffer, positions[i]),
					buffer, positions[j] + 8, keyLength(buffer, positions[j]));
		}
		
		private int keyLength(byte[] bytes, int off){
			return BytesUtil.bytes2Int(bytes, off);
		}

		@Override
		public void swap(int i, int j) {
			int tmp = positions[i];
			positions[i] = positions[j];
			positions[j] = tmp;
		}
		
		synchronized void add(int pos){
			if(count == positions.length)
				positions = Arrays.copyOf(positions, count+50);
			positions[count] = pos;
			++count;
		}
		
		int getPosition(int pos){
			return positions[pos];
		}
		
		void clear() {
			count = 0;
		}
		
		private int count = 0;
		private int[] positions;
	}
}
