/*
 * Builds an in-memory inverted index from each word to the images it appears in, then writes it
 * out as a sorted key-value file. append copies each new word's bytes and each (image id,
 * frequency) pair into a shared fixed-size buffer as a 10-byte record, and keeps only buffer
 * offsets in per-word collectors held in a sorted concurrent map. flush sorts each word's record
 * offsets, writes a posting count and delta-encoded postings per word in key order, then clears
 * the map; close requires that flush has already emptied it. The combiner merges one key's
 * postings from several files into the same value layout.
 */
package com.midadex.isimilar.index;

import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.MemoryDataOutput;
import com.midadex.isimilar.io.file.Compression;
import com.midadex.isimilar.io.file.HFile;
import com.midadex.isimilar.io.file.ValueCombiner;
import com.midadex.isimilar.io.kv.KeyValue;
import com.midadex.isimilar.util.BytesUtil;
import com.midadex.isimilar.util.ImmutableBytes;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.util.IndexedSortable;
import org.apache.hadoop.util.IndexedSorter;
import org.apache.hadoop.util.QuickSort;

public class InvertedWriter extends IndexFileWriter{
	private static final int HFILE_BLOCK_SIZE = 16*1024;
	private static final Compression.Algorithm HFILE_COMPRESSION = Compression.Algorithm.NONE;
	private final FixedSizeBuffer inMemBuffer;
	private final ConcurrentMap<ImmutableBytes, ImageFreqCollector> memIndex;
	
	public InvertedWriter(Directory dir, String filePrefix, FixedSizeBuffer inMemBuffer) {
		super(dir, filePrefix);
		this.inMemBuffer = inMemBuffer;
		memIndex = new ConcurrentSkipListMap<ImmutableBytes, ImageFreqCollector>();
	}
	
	/**
	 * The lookup key wraps the caller's array; only a word not yet in the map is copied into the
	 * shared buffer. If another thread inserts the same word first, putIfAbsent returns that
	 * thread's collector and this posting is added to it instead.
	 */
	public void append(byte[] word, long imageId, short freq) throws IOException {
		ImmutableBytes wordKey = new ImmutableBytes().set(word);
		ImageFreqCollector collector = memIndex.get(wordKey);
		if(collector == null){
			collector = new ImageFreqCollector();
			wordKey = storeWord(wordKey); 
			ImageFreqCollector existing = memIndex.putIfAbsent(wordKey, collector);
			if(existing != null)
				collector = existing;
		}
		collector.collect(imageId, freq);
	}
	
	/**
	 * Re-points the same ImmutableBytes at the copy, using the offset that the buffer's write
	 * returns.
	 */
	private ImmutableBytes storeWord(ImmutableBytes word){
		int ilen = word.getLength();
		int pos = inMemBuffer.write(word.getBytes(), word.getOffset(), ilen);
		
		return word.set(inMemBuffer.buffer(), pos, ilen);
	}
	
	/**
	 * Holds offsets of 10-byte records in the shared buffer rather than the values themselves, so
	 * sorting swaps ints only.
	 */
	private class ImageFreqCollector implements IndexedSortable {
		public ImageFreqCollector() {
			indices = new int[8];
		}

		@Override
		public int compare(int i, int j) {
			byte[] buf = inMemBuffer.buffer();
			return BytesUtil.compareBytes(buf, indices[i], 8, buf, indices[j], 8);
		}

		@Override
		public void swap(int i, int j) {
			int tmp = indices[i];
			indices[i] = indices[j];
			indices[j] = tmp;
		}
		
		/**
		 * Synchronized because several threads may append to the same word. The offset array grows
		 * by half when full, for example 8 to 12 to 18.
		 */
		public synchronized void collect(long image, short freq){
			BytesUtil.long2Bytes(image, writeBuffer, 0);
			BytesUtil.short2Bytes(freq, writeBuffer, 8);
			
			if(count == indices.length){
				int[] nb = new int[(int) (count*1.5f)];
				System.arraycopy(indices, 0, nb, 0, count);
				indices = nb;
			}
			
			indices[count++] = inMemBuffer.write(writeBuffer); 
		}
		
		int count(){return count;}
		
		ImFreqEnum getImFreqEnum(){
			return new ImFreqEnumImpl();
		}
		
		private class ImFreqEnumImpl implements ImFreqEnum{
			/**
			 * Captures count and the buffer array at creation, so later collects are not seen; pos
			 * starts at -1 so the first next() moves to record 0.
			 */
			private ImFreqEnumImpl(){
				count = ImageFreqCollector.this.count;
				buf = inMemBuffer.buffer();
			}
			@Override
			public boolean next() {
				if(++pos < count)
					return true;
				return false;
			}
			@Override
			public long id() {
				return BytesUtil.bytes2Long(buf, indices[pos]);
			}
			@Override
			public short freq() {
				return BytesUtil.bytes2Short(buf, indices[pos]+8);
			}
			
			int pos = -1;
			final int count;
			private byte[] buf;
		}

		private int count = 0;
		private int[] indices;
		private final byte[] writeBuffer = new byte[8+2];	//image id(long=uint64) + freqency(short)
	}
	
	private class WordImagesCombiner implements ValueCombiner{
		WordImagesCombiner(){
			buffer = new MemoryDataOutput();
			toMerge = new ArrayList<ImFreqEnum>();
		}

		@Override
		public KeyValue combine(List<KeyValue> kvs) {
			buffer.reset();
			int len = 0;
			try {
				buffer.writeInt(kvs.get(0).keyLength());
				buffer.writeInt(len);
				buffer.write(kvs.get(0).buffer(), kvs.get(0).keyOffset(), kvs.get(0).keyLength());
				int pos = buffer.getLength();
				buffer.writeInt(0);
				for(KeyValue e : kvs){
					toMerge.add(InvertedReader.createImFreqEnum(e.buffer(), e.valueOffset(), e.valueLength()));
				}
				// Merges the enumerators of all inputs into one before encoding.
				int count = writeImFreqs(InvertedReader.createImFreqEnum(toMerge.toArray(new ImFreqEnum[toMerge.size()])), buffer);
				BytesUtil.int2Bytes(count, buffer.getData(), pos);
				len = buffer.getLength() - pos;
			} catch (IOException e) {
				e.printStackTrace();
			}
			BytesUtil.int2Bytes(len, buffer.getData(), 4);
			// Cleared so the reused combiner starts empty on its next call.
			toMerge.clear();
			
			return new KeyValue(buffer.getData(), 0);
		}
		
		private MemoryDataOutput buffer;
		private List<ImFreqEnum> toMerge;
	}

	@Override
	public void close() throws IOException {
		if(memIndex.size() > 0)
			throw new IOException("All data must be flushed before close is invoked");
	}

	@Override
	public void flush(int seqId) throws IOException {
		if(memIndex.size() == 0)
			return;
		HFile.Writer writer = new HFile.Writer(dir, getFileName(filePrefix, seqId), 
				HFILE_BLOCK_SIZE, HFILE_COMPRESSION, null);
		MemoryDataOutput out = new MemoryDataOutput();
		IndexedSorter sorter = new QuickSort();
		for(Iterator<Map.Entry<ImmutableBytes, ImageFreqCollector>> it = memIndex.entrySet().iterator(); 
				it.hasNext();){
			out.reset();
			Map.Entry<ImmutableBytes, ImageFreqCollector> entry = it.next();
			ImmutableBytes key = entry.getKey();
			ImageFreqCollector collector = entry.getValue();
			// Sorts the offsets so each posting's delta is taken from the id written just before
			// it.
			sorter.sort(collector, 0, collector.count());
			out.writeInt(collector.count());
			writeImFreqs(collector.getImFreqEnum(), out);
			writer.append(key.getBytes(), key.getOffset(), key.getLength(), out.getData(), 0, out.getLength());
		}
		
		writer.close();
		memIndex.clear();
	}

	@Override
	protected HFile.Writer createHFileWriter(String fileName) throws IOException {
		return new HFile.Writer(dir, fileName, HFILE_BLOCK_SIZE, HFILE_COMPRESSION, null);
	}
	
	@Override
	protected ValueCombiner getValueCombiner(){
		return new WordImagesCombiner();
	}
	
	private int writeImFreqs(ImFreqEnum imFreq, DataOutput out) throws IOException{
		int count = 0;
		// Starting from 0 makes the first delta equal to the first image id.
		long lastImage = 0;
		while(imFreq.next()){
			long tmp = writeImFreq(imFreq.id(), imFreq.freq(), lastImage, out);
			if(tmp == lastImage)
				System.out.println("Same image id meeted!");
			lastImage = tmp;
			++count;
		}
		return count;
	}
	
	// image id delta shifted left; the low bit marks that a frequency follows
	private long writeImFreq(long image, short freq, long lastImage, DataOutput out) throws IOException{
		// With lastImage 100 and image 105, freq 3 writes the vlong 11 then the vint 3, while freq
		// 1 writes only 10.
		long differ = image - lastImage;
		if(freq > 1){
			WritableUtils.writeVLong(out, (differ<<1) + 1);
			WritableUtils.writeVInt(out, freq);
		}else
			WritableUtils.writeVLong(out, (differ<<1));
		
		return image;
	}
}
