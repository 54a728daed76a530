/*
 * Indexes images by visual words against a dictionary whose file name is pinned per field in a
 * "<field>.dict" file. For each image, the parser maps features to word occurrences, which are
 * counted per word id. Words seen fewer than 10 times get an (image id, frequency) posting in the
 * inverted writer, and every image gets its distinct-word count and full occurrence list. All
 * three writers share one fixed-size buffer; once it passes the threshold, indexFeats asks for a
 * flush, which writes each writer's segment under the sequence id and clears the buffer.
 */
package com.midadex.isimilar.index;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.util.ByteArray;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 基于视觉词的索引器，一个字段一个索引器，索引包括倒排索引和正排索引
 */
public class VWBasedIndexer extends UnitIndexer {
	private static final Logger LOG = Logger.getLogger(VWBasedIndexer.class);

	private final BowParser parser;
	private final InvertedWriter invertedWriter;
	private final ParseWriter parseWriter;
	private final WordCountWriter wordCountWriter;
	private String dictFileName;
	private final FixedSizeBuffer inMemBuffer;
	private final int flushThreshold;
	private final Directory dir;

	public VWBasedIndexer(String field, Directory dir, Config conf)
			throws IOException, SimilarException {
		// 依赖于vw字典
		super(field, conf);
		// The first open records the configured dictionary name; later opens reuse the stored name
		// even if the configuration has changed.
		String dictMetaFile = String.format("%s.dict", field);
		if (!dir.fileExist(dictMetaFile)) {
			dictFileName = Indexes.getDictFileName(conf);
			writeDictFileName(dir, dictMetaFile, dictFileName);
		} else {
			dictFileName = readDictFileName(dir, dictMetaFile);
		}
		BowParserImpl.setDictFile(dictFileName, conf);
		this.parser = new BowParserImpl(conf);
		// 创建内存缓冲区和各索引文件写入器
		int bufferSize = Math.max(Indexes.getUnitBufferSize(conf, 100 * 1024 * 1024),
				30 * 1024 * 1024);
		// The size comes from Indexes.getUnitBufferSize with 100 MB passed in, raised to at least
		// 30 MB.
		inMemBuffer = FixedSizeBuffer.create(bufferSize);
		invertedWriter = new InvertedWriter(dir, new StringBuilder(field)
				.append(".inverted").toString(), inMemBuffer);
		parseWriter = new ParseWriter(dir, new StringBuilder(field)
				.append(".parse").toString(), inMemBuffer);
		wordCountWriter = new WordCountWriter(dir, new StringBuilder(field)
				.append(".wcnt").toString(), inMemBuffer);
		// Flushing is requested once use exceeds the size minus 5 MB: 95 MB for a 100 MB buffer,
		// 25 MB for 30 MB.
		this.flushThreshold = bufferSize - (5 * 1024 * 1024);
		this.dir = dir;
		LOG.info(new StringBuilder("Open VWBasedIndexer success for field ")
				.append(field).toString());
	}

	private String readDictFileName(Directory dir, String dictMetaFile)
			throws IOException {
		DataInputStream in = dir.openInput(dictMetaFile);
		try {
			// Pairs with writeUTF in writeDictFileName.
			return in.readUTF();
		} finally {
			in.close();
		}
	}

	private void writeDictFileName(Directory dir, String dictMetaFile,
			String dictFileName) throws IOException {
		DataOutputStream out = dir.createOutput(dictMetaFile);
		try {
			out.writeUTF(dictFileName);
		} finally {
			out.close();
		}
	}

	@Override
	public void close() throws IOException {
		parser.close();
		invertedWriter.close();
		parseWriter.close();
		wordCountWriter.close();
	}

	@Override
	protected boolean indexFeats(long imageId, List<ImFeature> feats)
			throws IOException, SimilarException {
		List<WordOccurence> wordOccurences = parser.getWordOccurence(feats);
		// Capacity is chosen so that all occurrences fit at load factor 0.75 without rehashing.
		HashMap<ByteArray, Freq> keyFreqs = new HashMap<ByteArray, Freq>(
				(int) (wordOccurences.size() / 0.75f) + 1, 0.75f);
		for (WordOccurence key : wordOccurences) {
			// Raw byte arrays compare by identity as HashMap keys, so the id is wrapped in
			// ByteArray.
			ByteArray wordId = new ByteArray(key.getWord().wordId());
			Freq freq = keyFreqs.get(wordId);
			// A new Freq starts at 1, so the first occurrence is already counted.
			if (freq == null)
				keyFreqs.put(wordId, new Freq());
			else
				freq.inc();
		}
		// A word seen 10 or more times, for example 12, gets no posting, but it still counts in
		// wcnt and is kept in parse.
		int maxFreq = 10;
		for (Map.Entry<ByteArray, Freq> entry : keyFreqs.entrySet()) {
			short freq = entry.getValue().get();
			if (freq < maxFreq) {
				invertedWriter.append(entry.getKey().getData(), imageId, freq);
			}
		}
		wordCountWriter.append(imageId, keyFreqs.size());
		parseWriter.append(imageId, wordOccurences);
		// true makes UnitIndexer.index call flush.
		if (inMemBuffer.size() > this.flushThreshold) {
			return true;
		}
		return false;
	}

	private static class Freq {
		short freq = 1;

		public void inc() {
			this.freq++;
		}

		public short get() {
			return this.freq;
		}
	}

	@Override
	protected void addIndex(Directory indexDir) throws IOException {
		// For each of the three file prefixes, segments from indexDir are copied into this
		// indexer's dir under ids counting down from the smallest existing one, so they cannot
		// clash: with existing minimum 0, or none (MAX_VALUE reset to 0), copies get -1, -2 and so
		// on.
		String[] prefixes = {
				new StringBuilder(this.field()).append(".inverted").toString(),
				new StringBuilder(this.field()).append(".parse").toString(),
				new StringBuilder(this.field()).append(".wcnt").toString() };
		for (String prefix : prefixes) {
			int minSeqId = IndexFileWriter.getMinSeqId(dir, prefix);
			if (minSeqId == Integer.MAX_VALUE) {
				minSeqId = 0;
			}
			for (String fileToCopy : IndexFileWriter.listFiles(indexDir, prefix)) {
				indexDir.copyTo(fileToCopy, dir,
						IndexFileWriter.getFileName(prefix, --minSeqId));
			}
		}
	}

	@Override
	protected boolean ckeckMerge(Directory dir) {
		// A merge is allowed only when the other directory's stored dictionary name equals this
		// one; an unreadable name file counts as a mismatch.
		try {
			String dictFileName = readDictFileName(dir,
					String.format("%s.dict", this.field()));
			return dictFileName.equals(this.dictFileName);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void flush(int seqId) throws IOException {
		parseWriter.flush(seqId);
		invertedWriter.flush(seqId);
		wordCountWriter.flush(seqId);
		// Cleared only after all three writers have flushed, because they share this buffer.
		inMemBuffer.clear();
	}

	@Override
	protected void compact() throws IOException {
		parseWriter.compact();
		invertedWriter.compact();
		wordCountWriter.compact();
	}
}
