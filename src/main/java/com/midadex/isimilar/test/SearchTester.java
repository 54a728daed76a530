/*
 * Runs an interactive console search. main initialises SimilarKeeper from the core properties
 * once, then opens an ImageSearcher for a warehouse over one or more local index folders. It then
 * reads image paths from standard input, runs an ImageQuery for each one and prints the top 10
 * matches with the elapsed milliseconds. Typing "exit" ends the loop, and that is the only path
 * that closes the searcher.
 */
package com.midadex.isimilar.test;

import com.midadex.isimilar.Image;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.admin.Configurations;
import com.midadex.isimilar.admin.SimilarKeeper;
import com.midadex.isimilar.index.Indexes;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.LocalFSDirectory;
import com.midadex.isimilar.search.ImageQuery;
import com.midadex.isimilar.search.ImageSearcher;
import com.midadex.isimilar.search.Query;
import com.midadex.isimilar.search.TopSimilars;
import com.midadex.isimilar.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

public class SearchTester {
	private ImageSearcher searcher;

	/**
	 * One Directory per folder, in the given order, all handed together to Indexes.openSearcher.
	 */
	public SearchTester(String warehouse, File[] folder) throws SimilarException, IOException {
		Directory[] dirs = new Directory[folder.length];
		for (int i = 0; i < dirs.length; i++) {
			dirs[i] = LocalFSDirectory.open(folder[i]);
		}
		searcher = Indexes.openSearcher(warehouse, dirs);
	}

	public void search(Query query) throws SimilarException, IOException {
		long t1 = System.currentTimeMillis();
		TopSimilars top = searcher.findSimilars(query, 10);
		System.out.println("Cost: " + (System.currentTimeMillis() - t1));
		System.out.println(top);
	}

	public void close() throws IOException {
		searcher.close();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage:");
			System.out.println("\targs[0]: warehouse name");
			System.out.println("\targs[1]: The folder that hold the index data, " + "split by \",\" if more than one");
			return;
		}
		Configurations.setRootUri(new File("/projects/iSimilar/conf").getAbsoluteFile().toURI().toString());
		// The isInited guard keeps SimilarKeeper from being initialised twice in the same JVM.
		if (!SimilarKeeper.isInited()) {
			SimilarKeeper.init(Configurations.getConfig("isimilar-core.properties"));
		}
		// A comma-separated list such as "a,b" yields two index folders.
		String[] filePaths = args[1].split(",");
		File[] folder = new File[filePaths.length];
		for (int i = 0; i < filePaths.length; i++) {
			folder[i] = new File(filePaths[i]);
		}
		SearchTester tester = new SearchTester(args[0], folder);
		System.out.print("Input file>");
		while (true) {
			Scanner reader = new Scanner(System.in);
			String queryImPath = reader.nextLine();
			// The match is exact and case-sensitive, so "EXIT" is treated as a file path.
			if (queryImPath.equals("exit")) {
				break;
			}

			File queryFile = new File(queryImPath);
			// A missing file is reported, and the prompt repeats instead of the program stopping.
			if (queryFile.exists()) {
				Query query = new ImageQuery(new Image(FileUtil.fileToBytes(queryFile)));
				tester.search(query);
			} else {
				System.out.println("File is not exist " + queryImPath);
			}
			System.out.print("Input file>");
		}

		tester.close();
	}
}
