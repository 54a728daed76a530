/*
 * Searches one field with a visual-word inverted index. Query features are parsed into word
 * occurrences, and the image list of each distinct word is collected. The measure then merges
 * those lists to count how many query words each image shares. That count, the query's word count
 * and the image's own word count from the .wcnt file give a score, and the best count images are
 * kept.
 */
package com.midadex.isimilar.search;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.index.BowParser;
import com.midadex.isimilar.index.BowParserImpl;
import com.midadex.isimilar.index.ImEnum;
import com.midadex.isimilar.index.ImFreqEnum;
import com.midadex.isimilar.index.InvertedReader;
import com.midadex.isimilar.index.Key;
import com.midadex.isimilar.index.ParseReader;
import com.midadex.isimilar.index.WordCountReader;
import com.midadex.isimilar.index.WordOccurence;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.util.ByteArray;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * this search used the VW inverted files to search and build matching score list.
 */
public class VWBasedSearcher extends UnitSearcher {
	private static final Logger LOG = Logger.getLogger(VWBasedSearcher.class);
	private final BowParser parser;
	private final InvertedReader invertedReader;
	private final ParseReader parseReader;
	private final String dictFileName;
	private final WordCountReader wordCountReader;
	
	/**
	 * dir is the directory to store index files. conf should 
	 * have the same configuration with the dir.
	 * @param field
	 * @param dir
	 * @param conf
	 * @throws SimilarException
	 * @throws IOException
	 */
	public VWBasedSearcher(String field, Directory dir, Config conf)
			throws SimilarException,IOException {
		super(field, conf);
		String dictMetaFile = String.format("%s.dict", field);
		// A missing .dict file fails here, before any index file is opened.
		if (!dir.fileExist(dictMetaFile))
			throw new SimilarException(
					"can not find file " + dictMetaFile + " in dir " + dir);
		// The meta file holds only the dictionary file name, stored as one UTF string.
		dictFileName = readDictFileName(dir, dictMetaFile);
		BowParserImpl.setDictFile(dictFileName, conf);
		parser = new BowParserImpl(conf);
		invertedReader = new InvertedReader(dir, field + ".inverted");
		parseReader = new ParseReader(dir, field + ".parse");
		wordCountReader = new WordCountReader(dir, field + ".wcnt");
		LOG.info("init VWBasedSearcher OK");
	}
	private String readDictFileName(Directory dir, String dictMetaFile)
			throws IOException {
		DataInputStream in = dir.openInput(dictMetaFile);
		try {
			return in.readUTF();
		} finally {
			in.close();
		}
	}
	@Override
	public void close() throws IOException {
		parser.close();
		parseReader.close();
		invertedReader.close();

	}
	/**
	 * The divisor is the number of words in either set (query plus image minus shared) plus one.
	 * For 10 query words, 20 image words and 5 shared, the score is 5 / (25 + 1) ≈ 0.19.
	 */
	private float coocurancy2Similarity(int coocurancy, int maxCoocurancy) {

		return (float) ((double)coocurancy / (maxCoocurancy + 1));
	}
	
	@Override
	public boolean compatibleWith(Searchable searcher) {

		// Beyond the base check, both searchers must name the same dictionary file, so their word
		// ids refer to one dictionary.
		return super.compatibleWith(searcher) ? 
			((VWBasedSearcher)searcher).dictFileName.equals(dictFileName) : false;
	}
	
	private class VWBasedMeasure implements SimilarityMeasure {
		private List<ImEnum> imEnums;
		private int queryWordSize;
		@Override
		public void set(Query query, Collector collector) {
			imEnums = collector.retrieve(field());
			// findSimilars collects one list per distinct word, so this is the number of distinct
			// query words.
			queryWordSize = imEnums.size();
			System.out.println("Query word count = " + queryWordSize);
		}

		@Override
		public TopSimilars topSimilars(int count) {
			ImFreqEnum[] enums = new ImFreqEnum[imEnums.size()];
			int i = 0;
			for (ImEnum imEnum : imEnums)
				enums[i++] = (ImFreqEnum)imEnum;
			TreeSet<SimilarImage> results = new TreeSet<SimilarImage>();
			// The combined enum is read as a stream of image ids in which the entries for one
			// image come in a row. The length of each run is that image's shared word count.
			ImFreqEnum imFreqEnum = InvertedReader.createImFreqEnum(enums);
			long currImage = -1;
			int coocurancy = 1;
			int imageCount = 0;
			boolean more = true;
			while (more) { // 末尾多走一轮 (id = -1)，最后一幅图像也计入结果
				more = imFreqEnum.next();
				long id = more ? imFreqEnum.id() : -1;
				if (id != currImage) {
					// The first id only opens a run. With no ids at all, the single pass sees -1
					// equal to currImage and returns an empty result with zero hits.
					if (currImage == -1) {
						currImage = id;
						continue;
					}
					int imageKeyCount = wordCountReader.getKeyCount(currImage);
					// Images without a word count are logged and skipped, but imageCount, which
					// becomes totalHits, still counts them.
					if (imageKeyCount > 0) {
						float similarity = coocurancy2Similarity(coocurancy, queryWordSize + imageKeyCount - coocurancy);
						if (results.size() < count)
							results.add(new SimilarImage(currImage, similarity));
						else if (Float.compare(results.last().getSimilarity(), similarity) < 0) {
							// The weakest kept entry is removed before its fields change, so the
							// TreeSet never holds an element whose key changed in place.
							SimilarImage tmp = results.pollLast();
							tmp.imageId = currImage;
							tmp.similarity = similarity;
							results.add(tmp);
						}
					} else {
						LOG.warn("Image word count not found, image = " + currImage);
					}
					imageCount++;
					currImage = id;
					coocurancy = 1;
				} else {
					coocurancy++;
				}
			}
			return new TopSimilars(imageCount, toArray(results, count));
		}
		/**
		 * Copies at most maxSize entries, in the set's iteration order.
		 */
		private SimilarImage[] toArray(Collection<SimilarImage> input, int maxSize) {
			int resutSize = Math.min(maxSize, input.size());
			SimilarImage[] results = new SimilarImage[resutSize];
			int i = 0;
			for (SimilarImage similarImage : input) {
				results[i] = similarImage;
				if (++i == resutSize)
					break;
			}
			return results;
		}
	};
	@Override
	protected void findSimilars(
			FieldQuery query,
			Collector collector,
			int count)
			throws SimilarException, IOException {
		Collection<Key> keys = query.getKeys();
		// Sized for the default 0.75 load factor so the set need not grow. Repeated words are
		// skipped, so each word's image list is collected once.
		HashSet<ByteArray> words = new HashSet<ByteArray>((int)(keys.size() / 0.75f));
		for (Key key : keys) {
			// Keys must be WordOccurence, as produced by feat2Key.
			ByteArray wordBytes = new ByteArray(((WordOccurence) key).getWord().wordId());
			if (words.contains(wordBytes))
				continue;
			words.add(wordBytes);
			ImEnum ferqEnum = invertedReader.wordImages(wordBytes.getData());
			collector.collect(field(), ferqEnum);
		}
	}
	@Override
	protected SimilarityMeasure getSimilarityMeasure() {
		return new VWBasedMeasure();
	}
	@Override
	public Collection<Key> feat2Key(List<ImFeature> feats) {
		Collection< ? extends Key> results = parser.getWordOccurence(feats);
		return (Collection<Key>) results;
	}

}
