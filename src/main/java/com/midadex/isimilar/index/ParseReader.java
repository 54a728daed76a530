/*
 * Looks up an image's word occurrences in the sorted stores, keyed by the image id as 8 bytes. The
 * value is a variable-length count followed by that many serialized occurrences. Returns null when
 * no store holds the image.
 */
package com.midadex.isimilar.index;

import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.MemoryDataInput;
import com.midadex.isimilar.io.kv.KeyValue;
import com.midadex.isimilar.io.kv.SortedKV;
import com.midadex.isimilar.util.BytesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.hadoop.io.WritableUtils;

public class ParseReader extends IndexFileReader {

	public ParseReader(Directory dir, String filePrefix) throws IOException {
		super(dir, filePrefix);
	}

	public Collection<WordOccurence> imageKeys(long imageId) throws IOException{
		byte[] image = BytesUtil.long2Bytes(imageId);
		KeyValue kv = getKV(image);
		
		if(kv == null)
			return null;
		
		MemoryDataInput in = MemoryDataInput.getThreadLocal();
		in.setBuffer(kv.buffer(), kv.valueOffset(), kv.valueLength());
		int size = WritableUtils.readVInt(in);
		ArrayList<WordOccurence> keys = new ArrayList<WordOccurence>(size);
		for(int i=0; i<size; ++i){
			WordOccurence key = new WordOccurence();
			key.readFields(in);
			keys.add(key);
		}
		return keys;
	}

	private KeyValue getKV(byte[] image) throws IOException{
		KeyValue kv;
		// Stores are searched in order and the first hit wins, so an id held in several stores is
		// read from the earliest one.
		for(SortedKV store : stores){
			kv = store.get(image, 0, image.length);
			if(kv != null)
				return kv;
		}
		return null;
	}
}
