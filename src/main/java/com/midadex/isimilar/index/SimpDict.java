/*
 * Builds a binary dictionary of visual words from text, loads it back and finds the word nearest
 * to a feature vector. text2Dict writes a magic long, a short file version, a DictMeta record,
 * then each word after a START_CHAR byte, and an END_CHAR byte at the end. load checks the magic
 * and version, reads the meta, then adds every word to a metric space in a MemoryDirectory, which
 * getVisWord asks for the single nearest word. wordCount reports the number of words read, and one
 * instance accepts load only while no metric space is held.
 */
package com.midadex.isimilar.index;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.MemoryDirectory;
import com.midadex.isimilar.similarity.DistPoint;
import com.midadex.isimilar.similarity.MetricSpace;
import com.midadex.isimilar.util.BytesUtil;
import com.midadex.isimilar.util.PrimitiveArrayUtil;

import java.io.BufferedReader;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.hadoop.io.Writable;
import org.apache.log4j.Logger;

//简单实现，读入所有的视觉词到内存之后计算距离
public class SimpDict extends VWDict {
	private static Logger LOG = Logger.getLogger(SimpDict.class);

	private static final String USE_MS_KEY = "isimilar.index.vwdict.use.ms";

	/**
	 * Header record that follows the magic and version; only createTime and version are
	 * serialized, while wordCount is set after loading from the number of words actually read.
	 */
	private static class DictMeta implements Writable {
		private long createTime;
		private long version;
		private int wordCount;

		/**
		 * Used by text2Dict when writing a new file.
		 */
		private DictMeta(long createTime, long version) {
			this.createTime = createTime;
			this.version = version;
		}

		/**
		 * Used by load as an empty target for readFields.
		 */
		private DictMeta() {
		}

		void setWordCount(int wordCount) {
			this.wordCount = wordCount;
		}

		@Override
		public void write(DataOutput out) throws IOException {
			// The order of the two longs (16 bytes) must match readFields exactly.
			out.writeLong(createTime);
			out.writeLong(version);
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			createTime = in.readLong();
			version = in.readLong();
		}
	}

	/**
	 * File signature: eight ASCII bytes packed into one long by BytesUtil, written first by
	 * text2Dict and checked first by load.
	 */
	private static final long MAGIC_NUM = BytesUtil.bytes2Long(new byte[] { 'V', 'I',
			'S', 'W', 'D', 'I', 'C', 'T' });
	/**
	 * START_CHAR precedes every word record and END_CHAR ends the list; both are written as single
	 * bytes, so the readers compare the byte cast to char against them.
	 */
	private static final char START_CHAR = '&';
	private static final char END_CHAR = '!';
	/**
	 * Short written after the magic; load rejects any other value.
	 */
	private static short FILE_VERSION = 1;
	
	private ArrayList<VisWord> dictWords;
	/**
	 * Non-null once loaded, which is what makes a second load throw.
	 */
	private MetricSpace words = null;
	private DictMeta meta;
	/**
	 * Chooses whether getVisWord searches the metric space or scans dictWords.
	 */
	private boolean useMs = false;
	
	@Override
	public void load(InputStream dictStream) throws IOException {
		if (this.words != null)
			throw new RuntimeException("Dictionary has be initialized");
		DataInputStream in;
		if (dictStream instanceof DataInputStream)
			in = (DataInputStream) dictStream;
		else
			in = new DataInputStream(dictStream);
		// Reads must mirror text2Dict's write order: magic, version, meta, then word records.
		if (in.readLong() != MAGIC_NUM) {
			throw new RuntimeException("It is not a dict file");
		}
		short fileVersion = in.readShort();
		if (fileVersion != FILE_VERSION) {
			throw new RuntimeException("File Version mismatch");
		}
		this.meta = new DictMeta();
		this.meta.readFields(in);
		// Set here unconditionally, so loadMsDict is the path load takes.
		useMs = true;
		int wordCount = 0;
		try {
			// SimilarException from building the metric space is rethrown unchecked.
			wordCount = useMs ? loadMsDict(in) : loadDict(in);
		} catch (SimilarException e) {
			throw new RuntimeException("Load dict fialed", e);
		}
		// The header carries no word count, so it is taken from what was read.
		this.meta.setWordCount(wordCount);
		LOG.info(new StringBuilder("dict load OK, size is ").append(wordCount)
				.toString());
	}

	/**
	 * Reads marker bytes until END_CHAR; each START_CHAR is followed by one serialized VisWord,
	 * any other byte throws, and a stream that ends before END_CHAR makes readByte throw
	 * EOFException.
	 */
	private int loadDict(DataInputStream in) throws IOException {
		char c;
		dictWords = new ArrayList<VisWord>();
		while (true) {
			c = (char) in.readByte();
			switch (c) {
			case START_CHAR:
				VisWord word = new VisWord();
				word.readFields(in);
				dictWords.add(word);
				break;
			case END_CHAR:
				// The list is fixed after loading, so spare capacity is released.
				dictWords.trimToSize();
				return dictWords.size();
			default:
				throw new RuntimeException(new StringBuilder(
						"A error occoured, for input bad char ").append(c)
						.toString());
			}
		}
	}

	/**
	 * Wraps load in a new SimpDict and closes the stream whether or not loading succeeds.
	 */
	public static VWDict loadDict(InputStream in, Config conf)
			throws IOException {
		VWDict dict = new SimpDict();
		try {
			dict.load(in);
		} finally {
			in.close();
		}
		return dict;
	}

	/**
	 * Creates an in-memory space named VWDict with fixed LSH settings, opens it with the flag
	 * false to add words, then closes it at END_CHAR and reopens it with the flag true before
	 * counting; malformed input fails as in loadDict.
	 */
	private int loadMsDict(DataInputStream in) throws IOException,
			SimilarException {
		Directory dir = new MemoryDirectory();
		Config conf = new Config();
		// These settings are fixed here and do not come from any caller's Config; dimension 128 is
		// the vector length the space is created for.
		conf.setProperty("isimilar.ms.lsh.dimension", "128");
		conf.setProperty("isimilar.ms.lsh.r", "5");
		conf.setProperty("isimilar.ms.lsh.tablenum", "70");
		conf.setProperty("isimilar.ms.lsh.querydist", "200");
		conf.setProperty("isimilar.ms.lsh.keydim", "25");
		conf.setProperty("isimilar.search.simple.maxdist", "250");
		MetricSpace.create("VWDict", dir, VisWord.class, conf);
		words = MetricSpace.open("VWDict", dir, false);
		char c;
		while (true) {
			c = (char) in.readByte();
			switch (c) {
			case START_CHAR:
				VisWord word = new VisWord();
				word.readFields(in);
				words.addPoint(word);
				break;
			case END_CHAR:
				words.close();
				words = MetricSpace.open("VWDict", dir, true);
				return (int) words.count();
			default:
				throw new RuntimeException(new StringBuilder(
						"A error occoured, for input bad char ").append(c)
						.toString());
			}
		}
	}

	/**
	 * Stores the flag as the text true or false under USE_MS_KEY.
	 */
	public static void useMetricSpace(Config conf, boolean useMS) {
		conf.setProperty(USE_MS_KEY, Boolean.toString(useMS));
	}

	// 文本格式：首行为 $$$$,维度
	// 其后每行为逗号分隔的向量分量，最后一列为一个整数
	public static void text2Dict(InputStream in, OutputStream dictOut)
			throws IOException {
		// An existing DataOutputStream is used directly rather than wrapped again.
		DataOutputStream out = null;
		if (dictOut instanceof DataOutputStream)
			out = (DataOutputStream) dictOut;
		else
			out = new DataOutputStream(dictOut);
		// Magic and version are written before any text is read; DictMeta follows once the header
		// line has been parsed.
		out.writeLong(MAGIC_NUM);
		out.writeShort(FILE_VERSION);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line = null;
		// dim of -1 means the header line has not been seen yet; id numbers words from 1.
		int dim = -1, id = 0;
		while ((line = reader.readLine()) != null) {
			StringTokenizer tokenizer = new StringTokenizer(line, ",");
			if (dim == -1) {
				String temp = null;
				// The first line must be $$$$ followed by the dimension, for example "$$$$,3"
				// gives dim 3.
				if (!(temp = tokenizer.nextToken()).equals("$$$$")) {
					throw new RuntimeException("Bad dict file");
				}
				dim = Integer.parseInt(tokenizer.nextToken());
				DictMeta meta = new DictMeta(System.currentTimeMillis(), 1);
				meta.write(out);
				continue;
			}
			// Each later line needs dim doubles and then an integer; with dim 3, "0.1,0.2,0.3,7"
			// as the first data line becomes VisWord(1, {0.1,0.2,0.3}, 7), and too few tokens make
			// nextToken throw NoSuchElementException.
			double[] vector = new double[dim];
			for (int i = 0; i < dim; i++) {
				vector[i] = Double.parseDouble(tokenizer.nextToken());
			}
			out.writeByte(START_CHAR);
			new VisWord(++id, vector, Integer.parseInt(tokenizer.nextToken()))
					.write(out);
		}
		// The end marker closes the list; the streams are left for the caller to close.
		out.writeByte(END_CHAR);
		System.out.println(new StringBuilder("total ").append(id)
				.append(" words").toString());
	}

	@Override
	public VisWord getVisWord(Object vector, double maxDist) {
		if (this.words == null && this.dictWords == null)
			throw new RuntimeException("Dictionary is not initialized");
		if (useMs) {
			// Asks for the one nearest neighbour within maxDist; a null or empty answer becomes
			// null.
			DistPoint[] result = words.getKnn(new VisWord(vector), 1, maxDist);
			return (VisWord) ((result == null || result.length == 0) ? null
					: result[0].getPoint());
		} else {
			// Linear scan that keeps the closest index so far and lowers maxDist to each new best,
			// so only strictly closer words replace it: with maxDist 10 and distances 7, 9, 4, j
			// becomes 0 and then 2.
			int count = dictWords.size();
			int j = -1;
			double d;
			for (int i = 0; i < count; i++) {
				d = PrimitiveArrayUtil.euclidDistance(vector, dictWords.get(i)
						.getCenter());
				System.out.println(d);
				if (d < maxDist) {
					j = i;
					maxDist = d;
				}
			}
			System.out.println(new StringBuilder("min dist:%d").append(maxDist)
					.toString());
			// null when no word was strictly closer than the starting maxDist.
			return j != -1 ? dictWords.get(j) : null;
		}
	}

	@Override
	public VisWord getVisWord(Object vector) {
		// Double.MAX_VALUE lets any finite distance qualify, so the nearest word is returned.
		return getVisWord(vector, Double.MAX_VALUE);
	}

	/**
	 * Converts a text feature file to the binary format, then loads the result as a check.
	 */
	public static void main(String[] args) throws IOException {
		InputStream in = new FileInputStream("/Users/demo/feature-1000");
		OutputStream out = new FileOutputStream("/Users/demo/randDict1K.data");
		try {
			SimpDict.text2Dict(in, out);
		} finally {
			in.close();
			out.close();
		}
		try {
			loadTest(new File("/Users/demo/randDict1K.data"), null);
		} catch (SimilarException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads a dictionary file only to confirm that it parses; the dictionary is then discarded.
	 */
	public static void loadTest(File dictFile, Config conf) throws IOException,
			SimilarException {
		InputStream in = new FileInputStream(dictFile);
		SimpDict dict = new SimpDict();
		dict.load(in);
		in.close();
	}

	/**
	 * meta is set by load, so this is only valid after a load.
	 */
	@Override
	public int wordCount() {
		return meta.wordCount;
	}

	@Override
	protected void close() {
		// With both holders null, getVisWord throws until another load.
		this.dictWords = null;
		this.words = null;
	}
}
