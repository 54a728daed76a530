/*
 * Serializes an image id with its word occurrences and buffers the result as a key-value record
 * whose key is the 8-byte id. Flushed batches are written to uncompressed HFiles with 32 KB
 * blocks.
 */
package com.midadex.isimilar.index;

import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.MemoryDataOutput;
import com.midadex.isimilar.io.file.Compression;
import com.midadex.isimilar.io.file.HFile;

import java.io.IOException;
import java.util.Collection;

import org.apache.hadoop.io.WritableUtils;

public class ParseWriter extends KeyValueWriter{
	private static final int HFILE_BLOCK_SIZE = 32*1024;
	private static final Compression.Algorithm HFILE_COMPRESSION = Compression.Algorithm.NONE;
	
	public ParseWriter(Directory dir, String filePrefix, FixedSizeBuffer inMemBuffer) {
		super(dir, filePrefix, inMemBuffer);
	}
	
	public void append(long imageId, Collection<WordOccurence> keys) throws IOException{
		final MemoryDataOutput buffer = MemoryDataOutput.getThreadLocal();
		
		buffer.writeLong(imageId);
		WritableUtils.writeVInt(buffer, keys.size());
		for(WordOccurence k : keys){
			k.write(buffer);
		}
		
		final int len = buffer.getLength();
		// writeLong puts the id in the first 8 bytes, so those bytes form the key and everything
		// after them, the count and the occurrences, forms the value.
		super.append(buffer.getData(), 0, 8, buffer.getData(), 8, len - 8);
	}

	@Override
	protected HFile.Writer createHFileWriter(String fileName) throws IOException {
		return new HFile.Writer(dir, fileName, HFILE_BLOCK_SIZE, HFILE_COMPRESSION, null);
	}
}
