/*
 * Builds an image index from Hadoop sequence files and measures how fast records can be read and
 * decoded from them. Each method opens a SequenceFile reader on HDFS using the configuration set
 * up in the constructor. It then either indexes raw image bytes or feature records through the
 * shared IndexBuilder, or only decodes feature records. The multi-threaded variants start worker
 * threads that all pull from one reader and count progress in one AtomicInteger, and each method
 * returns that count after the workers are joined. close must be called last to close the builder.
 */
package com.midadex.isimilar.test;

import com.midadex.isimilar.Image;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.admin.Configurations;
import com.midadex.isimilar.admin.SimilarKeeper;
import com.midadex.isimilar.feature.FeatureKey;
import com.midadex.isimilar.feature.FeatureType;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.index.IndexBuilder;
import com.midadex.isimilar.index.Indexes;
import com.midadex.isimilar.index.UnitIndexer;
import com.midadex.isimilar.io.LocalFSDirectory;
import com.midadex.isimilar.io.MemoryDataInput;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile.Reader;

public class IndexBuilderTester {

	private Configuration hdfsConf;

	private IndexBuilder builder;

	/**
	 * Points the Hadoop configuration at the HDFS namenode with a fixed user and group, then opens
	 * the builder on a local directory, which replaces existing index data when overwrite is true.
	 */
	public IndexBuilderTester(String warehouseName, File localDir, boolean overwrite) throws SimilarException, IOException {
		hdfsConf = new Configuration();
		hdfsConf.set("hadoop.job.ugi", "hduser,supergroup");
		hdfsConf.set("fs.default.name", "hdfs://namenode.example:54321");
		builder = Indexes.openIndexer(warehouseName, LocalFSDirectory.open(localDir), overwrite);
	}

	public int indexSeq(String path, int count) throws IOException, SimilarException {
		FileSystem fs = FileSystem.get(hdfsConf);
		Reader reader = new Reader(fs, new Path(path), hdfsConf);
		LongWritable id = new LongWritable();
		BytesWritable bytes = new BytesWritable();
		int i = 0;
		while (reader.next(id, bytes) && (i++) < count) {
			// The backing array of a BytesWritable can be longer than the record and is reused by
			// the next read, so only the first getLength bytes are copied into a new array for the
			// Image.
			byte[] b = Arrays.copyOf(bytes.getBytes(), bytes.getLength());
			builder.index(id.get(), new Image(b));
		}
		return i;
	}

	/**
	 * Indexes image records on several threads that share one reader and one counter, and returns
	 * the counter's final value after every worker has been joined.
	 */
	public int indexSeqMilti(String path, int count) throws IOException, SimilarException {
		FileSystem fs = FileSystem.get(hdfsConf);
		Reader reader = new Reader(fs, new Path(path), hdfsConf);
		AtomicInteger num = new AtomicInteger(0);
		// Leaves one core free but always starts at least one thread: 8 processors give 7 workers,
		// and 1 processor gives 1.
		int size = Math.max(Runtime.getRuntime().availableProcessors() - 1, 1);
		System.out.println("Thread size " + size);
		Thread[] threads = new Thread[size];
		for (int i = 0; i < size; i++) {
			threads[i] = createThread(reader, num, count);
		}
		
		for (int i = 0; i < size; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return num.get();
	}

	private Thread createThread(Reader reader, AtomicInteger num, int count) {
		Thread t = new IndexImage(reader, num, count);
		t.setDaemon(true);
		t.start();
		return t;
	}

	/**
	 * Worker that claims a slot from the shared counter before each read, so all workers together
	 * stop once the counter reaches maxCount, or when the reader has no more records.
	 */
	private class IndexImage extends Thread {

		/**
		 * Reused for every record this thread reads.
		 */
		private LongWritable id = new LongWritable();
		private BytesWritable bytes = new BytesWritable();

		private Reader reader;
		private AtomicInteger count;
		private int maxCount;

		public IndexImage(Reader reader, AtomicInteger count, int maxCount) {
			this.reader = reader;
			this.count = count;
			this.maxCount = maxCount;
		}

		@Override
		public void run() {
			while (count.getAndIncrement() < maxCount) {
				try {
					if (reader.next(id, bytes)) {
						builder.index(id.get(), new Image(Arrays.copyOf(bytes.getBytes(), bytes.getLength())));
					} else {
						System.out.println("Finished");
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
		}

	}

	public int indexFeatureFile(String path, int count) throws IOException, SimilarException, Exception {
		FileSystem fs = FileSystem.get(hdfsConf);
		@SuppressWarnings("deprecation")
		Reader reader = new Reader(fs, new Path(path), hdfsConf);
		FeatureKey key = new FeatureKey();
		ImFeature feat = null;
		MemoryDataInput in = new MemoryDataInput();
		int i = 0;
		BytesWritable bytes = new BytesWritable();
		while (reader.next(key) && i < count) {
			if (feat == null) {
				feat = (ImFeature) FeatureType.valueOf(key.featType()).getFeatureClass().newInstance();
			}
			reader.getCurrentValue(bytes);
			in.setBuffer(bytes.getBytes(), bytes.getLength());
			feat.readFields(in);
			i++;
		}
		return i;
	}

	/**
	 * Decodes feature records on twice as many threads as processors (8 give 16), using the new
	 * multi-feature record layout or the old one-feature-per-record layout, and returns the shared
	 * counter once all threads have finished.
	 */
	public int indexFeatureFileMulti(final String path, final int count, boolean newFeatFile) throws Exception {
		FileSystem fs = FileSystem.get(hdfsConf);
		@SuppressWarnings("deprecation")
		Reader reader = new Reader(fs, new Path(path), hdfsConf);
		final AtomicInteger num = new AtomicInteger(0);
		
		int size = (Runtime.getRuntime().availableProcessors()) << 1;
		System.out.println("Thread size " + size);
		final Thread[] threads = new Thread[size];
		for (int i = 0; i < size; i++) {
			threads[i] = newFeatFile ? new NewFeatureIndexer(reader, num, count) : new OldFeatureIndexer(reader,
					num, count);
			threads[i].start();
		}
		for (int i = 0; i < size; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return num.get();
	}

	private abstract class IndexFeatureBase extends Thread {
		
		protected AtomicInteger count;
		protected Reader reader;
		protected int maxCount;

		public IndexFeatureBase(Reader reader, AtomicInteger count, int maxCount) {
			// The random suffix only makes the thread names differ from one another.
			super("index thread " + Math.random());
			this.reader = reader;
			this.count = count;
			this.maxCount = maxCount;
		}

		protected abstract void run0() throws Exception;

		@Override
		public void run() {
			try {
				run0();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private class OldFeatureIndexer extends IndexFeatureBase {

		public OldFeatureIndexer(Reader reader, AtomicInteger count, int maxCount) {
			super(reader, count, maxCount);
		}

		@Override
		public void run0() throws Exception {
			FeatureKey key = new FeatureKey();
			ImFeature feat = null;
			MemoryDataInput in = new MemoryDataInput();
			BytesWritable bytes = new BytesWritable();
			// Only decodes features into a single reused instance and does not pass them to the
			// builder. The instance's class comes from the feature type of the first key this
			// thread reads.
			while (count.get() < maxCount && reader.next(key, bytes)) {
				if (feat == null) {
					feat = (ImFeature) FeatureType.valueOf(key.featType()).getFeatureClass().newInstance();
				}
				in.setBuffer(bytes.getBytes(), bytes.getLength());
				feat.readFields(in);
				int i = count.incrementAndGet();
				if (i % 10000 == 0) {
					System.out.println("finished " + i);
				}
			}
		}

	}

	private class NewFeatureIndexer extends IndexFeatureBase {

		public NewFeatureIndexer(Reader reader, AtomicInteger count, int maxCount) {
			super(reader, count, maxCount);
		}

		public void run0() throws Exception {
			LongWritable key = new LongWritable();
			MemoryDataInput buffer = new MemoryDataInput();
			// One list per feature type that the builder has a sub-indexer for. The lists are
			// reused for every image and cleared after each call to indexFeats.
			Map<FeatureType, List<ImFeature>> objCache = new HashMap<FeatureType, List<ImFeature>>();
			for (UnitIndexer indexer : builder.getSubIndexers()) {
				objCache.put(indexer.getFeatureType(), new ArrayList<ImFeature>());
			}
			BytesWritable value = new BytesWritable();
			while (count.get() < maxCount && reader.next(key, value)) {
				buffer.setBuffer(value.getBytes(), value.getLength());
				// A value holds consecutive entries, each laid out as a '*' marker char, an int
				// length, a short feature type and the feature payload. The length covers the
				// 2-byte type plus the payload.
				while (buffer.available() > 0) {
					// When the marker does not match, parsing of this value stops, but the
					// features already collected are still indexed below.
					if (buffer.readChar() != '*') {
						System.out.println("skip a feature, image id = " + key.get());
						break;
					}
					int dataLen = buffer.readInt();
					FeatureType type = FeatureType.valueOf(buffer.readShort());
					List<ImFeature> feats = objCache.get(type);
					if (feats == null) {
						// Skips the payload of a type that no sub-indexer handles: with dataLen
						// 130, the 2-byte type has been read already, so 128 bytes are skipped.
						buffer.skip(dataLen - 2);
						continue;
					}
					ImFeature feat = newFeature(type);
					feat.readFields(buffer);
					feats.add(feat);
				}
				try {
					builder.indexFeats(key.get(), objCache);
				} catch (SimilarException e) {
					System.err.println("index image failed, id is " + key.get());
				}
				for (Map.Entry<FeatureType, List<ImFeature>> entry : objCache.entrySet()) {
					entry.getValue().clear();
				}
				int i = count.incrementAndGet();
				if (i % 1000 == 0) {
					System.out.println("finished " + i);
				}
			}
		}

		private ImFeature newFeature(FeatureType type) {
			try {
				return (ImFeature) type.getFeatureClass().newInstance();
			} catch (Exception e) {
				throw new RuntimeException("cannot create instance for feature " + type.name(), e);
			}
		}

	}

	public void close() throws SimilarException, IOException {
		builder.close();
	}

	public static void main(String[] args) throws Exception {
		// Arguments are the warehouse name, the local index directory, the sequence file path and
		// the maximum record count. The shared keeper is initialized only once, from the core
		// properties found under the configured root.
		Configurations.setRootUri("hdfs://namenode.example:54321/iSimilar_v2/conf");
		if (!SimilarKeeper.isInited()) {
			SimilarKeeper.init(Configurations.getConfig("isimilar-core.properties"));
		}
		IndexBuilderTester tester = new IndexBuilderTester(args[0], new File(args[1]), true);
		int count = tester.indexSeqMilti(args[2], Integer.parseInt(args[3]));
		System.out.println(count);
		tester.close();
	}
}
