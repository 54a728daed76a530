/*
 * Exercises the inverted index on a local directory. write stores 10000 words (each an int encoded
 * as bytes) with 99 postings each, whose ids run 1002, 2002 … 99002 and whose frequency is i % 5 +
 * 1. read prints the postings of word 3, so after write it lists 99 ids, each with frequency 4.
 * compact runs the writer's compaction on the same "data" files. main only calls read.
 */
package com.midadex.isimilar.test;

import com.midadex.isimilar.index.FixedSizeBuffer;
import com.midadex.isimilar.index.ImFreqEnum;
import com.midadex.isimilar.index.InvertedReader;
import com.midadex.isimilar.index.InvertedWriter;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.LocalFSDirectory;
import com.midadex.isimilar.util.BytesUtil;

import java.io.File;

public class InvertedIndexTester {

	public static void write(Directory dir) throws Exception {
		FixedSizeBuffer inMemBuffer = FixedSizeBuffer.create(10 * 1024 * 1024);
		InvertedWriter writer = new InvertedWriter(dir, "data", inMemBuffer);
		for (int i = 0; i < 10000; i++) {
			byte[] word = BytesUtil.int2Bytes(i);
			for (int j = 1; j < 100; j++) {
				writer.append(word, j * 1000 + 2, (short) (i % 5 + 1));
			}
		}
		System.out.println(inMemBuffer.size());
		writer.flush(1);
		writer.close();
	}

	public static void read(Directory dir) throws Exception {
		InvertedReader reader = new InvertedReader(dir,"data");
		ImFreqEnum imEnum = reader.wordImages(BytesUtil.int2Bytes(3));
		int count = 0;
		while (imEnum.next()) {
			System.out.println(imEnum.id()+"-"+imEnum.freq());
			count++;
		}
		System.out.println(count);
		reader.close();
	}

	public static void compact(Directory dir) throws Exception {
		FixedSizeBuffer inMemBuffer = FixedSizeBuffer.create(10 * 1024 * 1024);
		InvertedWriter writer = new InvertedWriter(dir, "data", inMemBuffer);
		writer.compact();
		writer.close();
	}

	public static void main(String[] args) throws Exception {
		Directory dir = LocalFSDirectory.open(new File(args[0]));
		read(dir);
	}
}
