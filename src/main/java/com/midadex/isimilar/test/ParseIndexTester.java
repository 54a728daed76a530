/*
 * Writes and reads a parse index. write appends 100000 entries that each carry the same 500 word
 * occurrences, flushes the in-memory buffer to a numbered segment whenever it grows past 100000000
 * bytes, and compacts at the end. read opens the result and prints how many occurrences are stored
 * for id 1. main calls only read.
 */
package com.midadex.isimilar.test;

import com.midadex.isimilar.index.FixedSizeBuffer;
import com.midadex.isimilar.index.ParseReader;
import com.midadex.isimilar.index.ParseWriter;
import com.midadex.isimilar.index.WordKey;
import com.midadex.isimilar.index.WordOccurence;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.LocalFSDirectory;
import com.midadex.isimilar.util.BytesUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ParseIndexTester {
	public static void write(Directory dir) throws IOException {
		// 100 << 10 << 10 is 100 * 1024 * 1024 = 104857600 bytes, a little above the flush
		// threshold checked in the loop.
		FixedSizeBuffer inMemBuffer = FixedSizeBuffer.create(100 << 10 << 10);
		ParseWriter writer = new ParseWriter(dir, "parse", inMemBuffer);

		List<WordOccurence> keys = new ArrayList<WordOccurence>();
		for (int i = 0; i < 500; i++) {
			byte[] wordId = BytesUtil.int2Bytes(i);
			keys.add(new WordOccurence(new WordKey(wordId), i, i));
		}
		int seqId = 0;
		for (int i = 100000; i > 0; i--) {
			if (inMemBuffer.size() > 100000000) {
				// Each flush gets the next segment number and the buffer is cleared afterwards;
				// the final flush after the loop uses the first unused number.
				writer.flush(seqId++);
				inMemBuffer.clear();
			}
			writer.append(i, keys);
		}
		writer.flush(seqId);
		System.out.println(inMemBuffer.size());
		writer.compact();

		writer.close();
	}

	public static void read(Directory dir) throws IOException {
		ParseReader reader = new ParseReader(dir, "parse");
		Collection<WordOccurence> occurrences = reader.imageKeys(1L);
		System.out.println(occurrences.size());
		reader.close();
	}

	public static void main(String[] args) throws IOException {
		Directory dir = LocalFSDirectory.open(new File(args[0]));
		read(dir);
	}
}
