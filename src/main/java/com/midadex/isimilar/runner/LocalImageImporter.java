/*
 * Bulk-imports image files into a warehouse through a producer/consumer pair of threads. The main
 * thread walks a directory, a gzip-compressed tar archive or a list file naming both. For each
 * accepted file it fills a pooled Cache and puts it on writeQueue. One WriterThread takes each
 * cache, stores its bytes with MIME and URL tags, and hands it back to readQueue. Only ten caches
 * exist, so at most ten images sit in memory, and the reader blocks when the writer falls behind.
 * Main must enqueue FINISH_SIGNAL, join the writer, and only then close the warehouse.
 */
package com.midadex.isimilar.runner;

import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.Tag;
import com.midadex.isimilar.admin.Configurations;
import com.midadex.isimilar.admin.SimilarKeeper;
import com.midadex.isimilar.io.MemoryDataOutput;
import com.midadex.isimilar.io.SimilarWarehouse;
import com.midadex.isimilar.util.FileUtil;
import com.midadex.isimilar.util.ImmutableBytes;
import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.zip.GZIPInputStream;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 *  1.  批量导入图片
 */
public class LocalImageImporter {

	/**
	 * Opened by the WriterThread constructor and closed by main after the join, so both threads
	 * share this one static handle.
	 */
	private static SimilarWarehouse warehouse;
	/**
	 * Holds the allowed extensions. main always fills it before any loading, so the null branch in
	 * the loaders is never taken on that path.
	 */
	private static Set<String> accepteFiles = null;
	private static Options opts = null;
	static {
		opts = new Options();
		opts.addOption("h", false, " help ");
		opts.addOption("w", true, " warehouse name");
		opts.addOption("p", true, " path ");
		opts.addOption("f", true, " achieve file ");
		opts.addOption("list", true, " list file which contain all dirs and achieve files to write ");
		opts.addOption("a", true, " accepte file extension, use ';' as split");
	}

	/**
	 * Only the writer thread increments this. main reads it after join(), which makes the final
	 * value visible.
	 */
	private static int writenCount = 0;
	// synchronized
	private static BlockingQueue<Cache> writeQueue = new ArrayBlockingQueue<Cache>(10);
	/**
	 * This is the free pool. It is filled with ten caches below, and it is the only source of
	 * caches besides the sentinel.
	 */
	private static BlockingQueue<Cache> readQueue = new ArrayBlockingQueue<Cache>(10);
	/**
	 * A sentinel that is never reset or stored. run() ends on identity comparison with it.
	 */
	private static final Cache FINISH_SIGNAL = new Cache();
	static {
		for (int i = 0; i < 10; i++)
			readQueue.add(new Cache());
	}

	/**
	 * out receives the raw file bytes, and bytes is then pointed at out's data and length. reset()
	 * clears all three parts so one cache can carry the next image.
	 */
	private static class Cache {
		ImmutableBytes bytes = new ImmutableBytes();
		Map<Tag, String> tagMap = new HashMap<Tag, String>();
		MemoryDataOutput out = new MemoryDataOutput();

		public Cache reset() {
			bytes.reset();
			tagMap.clear();
			out.reset();
			return this;
		}
	}

	private static class WriterThread extends Thread {

		private String warehouseName;

		public WriterThread(String warehouseName) throws SimilarException, IOException {
			super(new StringBuilder("Write thread for warehouse:").append(warehouseName).toString());
			this.warehouseName = warehouseName;
			openWarehouse();
		}

		private void openWarehouse() throws SimilarException, IOException {
			if (warehouse != null)
				warehouse.close();
			warehouse = SimilarWarehouse.open(warehouseName);
		}

		public void run() {
			Cache cache = null;
			// Blocks until a cache arrives. The sentinel leaves the loop without being returned to
			// readQueue.
			while ((cache = getCacheToWriteImage()) != FINISH_SIGNAL) {
				try {
					// A failed put is only printed and the image is skipped. The cache is still
					// recycled below.
					warehouse.put(cache.bytes, cache.tagMap);
					writenCount++;
					if (writenCount % 10000 == 0)
						System.out.printf("Finished %d pictures\n", writenCount);
				} catch (Exception e) {
					// should log
					e.printStackTrace();
				}
				// This must happen for every real cache. Otherwise the pool shrinks and the reader
				// eventually blocks forever in take().
				returnCacheToReadFile(cache);
			}
		}
	}

	/**
	 * An interrupt while waiting becomes an unchecked exception, which aborts the current load.
	 */
	private static Cache getCacheToReadFile() {
		try {
			return readQueue.take();
		} catch (InterruptedException e) {
			throw new RuntimeException("Take cache failed");
		}
	}

	private static void returnCacheToReadFile(Cache cache) {
		try {
			readQueue.put(cache);
		} catch (InterruptedException e) {
			throw new RuntimeException("return cache failed");
		}
	}

	private static Cache getCacheToWriteImage() {
		try {
			return writeQueue.take();
		} catch (InterruptedException e) {
			throw new RuntimeException("Take cache failed");
		}
	}

	private static void addCacheToWriteImage(Cache cache) {
		try {
			writeQueue.put(cache);
		} catch (InterruptedException e) {
			throw new RuntimeException("return cache failed");
		}
	}

	/**
	 * Recurses depth-first into directories. Paths that don't exist are skipped without a message.
	 */
	private static void loadIamge(File imageFile) throws IOException {
		if (!imageFile.exists())
			return;
		if (imageFile.isDirectory()) {
			for (String fileName : imageFile.list()) {
				loadIamge(new File(imageFile, fileName));
			}
			return;
		}

		String fileExtension = FileUtil.getFileExtension(imageFile);

		if (accepteFiles != null && !accepteFiles.contains(fileExtension))
			return;

		// Blocks while all ten caches are with the writer, which throttles the directory walk.
		Cache cache = getCacheToReadFile().reset();

		MemoryDataOutput out = cache.out;

		FileUtil.fileToOutputStream(imageFile, out);

		cache.tagMap.put(Tag.parse("Web:MIME"), fileExtension);
		cache.tagMap.put(Tag.parse("Web:URL"), imageFile.getAbsolutePath());
		// Set only after the whole file has been copied into out, so the length covers every byte.
		cache.bytes.set(out.getData(), out.getLength());
		// After this the writer owns the cache, and the reader must not touch it again.
		addCacheToWriteImage(cache);
	}

	private static void loadFromTgzFile(File achieveFile) throws IOException {
		if (!achieveFile.exists()) {
			System.out.println(new StringBuilder("tar file is not exist:").append(achieveFile.getAbsolutePath()));
			return;
		}
		// The archive is read strictly in order, one entry after another, with no seeking.
		TarInputStream tarInput = new TarInputStream(new GZIPInputStream(new FileInputStream(achieveFile)));
		TarEntry tarEntry = null;
		try {
			while ((tarEntry = tarInput.getNextEntry()) != null) {
				if (!tarEntry.isDirectory()) {
					String fileExtension = FileUtil.getFileExtension(tarEntry.getName());
					if (accepteFiles != null && !accepteFiles.contains(fileExtension))
						continue;
					Cache cache = getCacheToReadFile().reset();
					MemoryDataOutput out = cache.out;
					// Reads from the tar stream while it is positioned at the current entry, so
					// only that entry's bytes are copied.
					FileUtil.inputStreamToOutputStream(tarInput, out);

					cache.tagMap.put(Tag.parse("Web:MIME"), fileExtension);
					// The URL tag is the entry's path inside the archive, not a filesystem path.
					cache.tagMap.put(Tag.parse("Web:URL"), tarEntry.getName());
					cache.bytes.set(out.getData(), out.getLength());
					addCacheToWriteImage(cache);
				}
			}
		} finally {
			tarInput.close();
		}
		System.out.println(String.format("Load file %s finished", achieveFile.getAbsolutePath()));
	}

	public static void main(String[] args) throws ParseException, SimilarException, InterruptedException, IOException {
		CommandLine cmd = new BasicParser().parse(opts, args);
		if (cmd.hasOption('h')) {
			HelpFormatter hf = new HelpFormatter();
			hf.printHelp("image writer", opts);
			return;
		}
		// Configuration is resolved from ../conf relative to the working directory.
		Configurations.setRootUri(new File("../conf").getAbsoluteFile().toURI().toString());
		if (!SimilarKeeper.isInited())
			SimilarKeeper.init(Configurations.getConfig("isimilar-core.properties"));

		// For example, "-a 'JPG; png'" gives {jpg, png}. Without -a the set is jpg, jpeg and gif.
		accepteFiles = new HashSet<String>();
		if (cmd.hasOption("a")) {
			StringTokenizer tokenizer = new StringTokenizer(cmd.getOptionValue("a"), ";");
			while (tokenizer.hasMoreTokens())
				accepteFiles.add(tokenizer.nextToken().trim().toLowerCase(Locale.ENGLISH));
		} else {
			accepteFiles.add("jpg");
			accepteFiles.add("jpeg");
			accepteFiles.add("gif");
		}

		// The constructor opens the warehouse, so a bad -w value fails here before any thread
		// starts.
		Thread writerThread = new WriterThread(cmd.getOptionValue("w"));
		writerThread.start();
		try {
		// Only one source is used, checked in the order p, f, list.
		if (cmd.hasOption("p")) {
			loadIamge(new File(cmd.getOptionValue("p")));
		} else if (cmd.hasOption("f")) {
			String fileNames = cmd.getOptionValue("f");

			loadFromTgzFile(new File(fileNames));

		} else if (cmd.hasOption("list")) {

			String fileName = cmd.getOptionValue("list");

			loadAllInFileList(new File(fileName));
		} else {
			System.out.println("No data to import");
		}
		} finally {
		// Runs in finally so the writer stops even if loading throws. Otherwise join() would wait
		// forever.
		addCacheToWriteImage(FINISH_SIGNAL);
		}
		// Joining first lets the last queued puts finish before the warehouse is closed.
		writerThread.join();
		warehouse.close();
		System.out.printf("done, %d pictures in total\n", writenCount);
	}

	// each line is "d:<image dir>" or "f:<tgz file>"
	private static void loadAllInFileList(File file) throws IOException {
		BufferedReader listReader = new BufferedReader(new FileReader(file));
		List<String> fileList = new ArrayList<String>();
		String line = null;
		while ((line = listReader.readLine()) != null) {
			String s = line.trim();
			if (s.length() == 0)
				continue;
			fileList.add(s);
		}
		listReader.close();
		// All lines are read before any import begins. The first character picks the mode, and the
		// path is the trimmed text after the first ':'. For example, "F: /x/a.tgz" loads /x/a.tgz.
		// Without a ':' the index is -1+1=0, so the whole line is used as the path. Lines starting
		// with other characters are skipped, and one failing entry does not stop the rest.
		for (String str : fileList) {
			switch (Character.toLowerCase(str.charAt(0))) {
			case 'd':
				try {
					loadIamge(new File(str.substring(str.indexOf(':') + 1).trim()));
				} catch (Exception e) {
					System.out.println(new StringBuilder("Import image failed when load image dir: ").append(str));
					e.printStackTrace();

				}
				break;
			case 'f':
				try {
					loadFromTgzFile(new File(str.substring(str.indexOf(':') + 1).trim()));
				} catch (Exception e) {
					System.out.println(new StringBuilder("Import image failed when load Achieve file: ").append(str));
					e.printStackTrace();

				}
				break;
			default:
				continue;
			}
		}
	}
}
