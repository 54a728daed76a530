package com.midadex.isimilar.distributed;

import com.midadex.isimilar.Image;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.distributed.protocol.RemoteSearcher;
import com.midadex.isimilar.search.ImageQuery;
import com.midadex.isimilar.search.ImageSearcher;
import com.midadex.isimilar.search.MultiSearcher;
import com.midadex.isimilar.search.Query;
import com.midadex.isimilar.search.TopSimilars;
import com.midadex.isimilar.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Scanner;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.ipc.VersionedProtocol;

public class SearcherClient {
	/**
	 * Create a remote searcher which connects to the given server ("host" or
	 * "host:port").
	 * 
	 * @param server
	 */
	private static ImageSearcher create(String server) throws IOException {
		return SingleRemoteSeracher.open(server);
	}

	public static ImageSearcher create(String... servers) throws IOException {
		if (servers == null || servers.length == 0)
			throw new IllegalArgumentException("No available server in the argument");
		else if (servers.length == 1)
			return create(servers[0]);

		ImageSearcher[] searchers = new ImageSearcher[servers.length];
		for (int i = 0; i < servers.length; i++)
			searchers[i] = create(servers[i]);
		return new MultiSearcher(searchers);
	}

	/**
	 * Wraps the RPC connection to a remote search server.
	 */
	private static class SingleRemoteSeracher implements ImageSearcher {
		private final ImageSearcher remoteSearcher;

		private final String server;

		public SingleRemoteSeracher(ImageSearcher remoteSearcher, String server) {
			this.remoteSearcher = remoteSearcher;
			this.server = server;
		}

		static SingleRemoteSeracher open(String server) throws IOException {
			String host = null;
			int port;
			if (server.contains(":")) {
				String tmp[] = server.split(":");
				host = tmp[0];
				port = Integer.parseInt(tmp[1]);
			} else {
				host = server;
				port = DConstants.SHARD_SERVER_PORT;
			}

			InetSocketAddress addr = new InetSocketAddress(host, port);

			ImageSearcher remoteSearcher = (ImageSearcher) RPC.getProxy(RemoteSearcher.class,
					1L, addr, new Configuration());
			return new SingleRemoteSeracher(remoteSearcher, addr.toString());
		}

		@Override
		public void close() throws IOException {
			RPC.stopProxy((VersionedProtocol) remoteSearcher);
		}

		public TopSimilars findSimilars(Query query, int count) throws SimilarException, IOException {
			return remoteSearcher.findSimilars(query, count);
		}

		@Override
		public String toString() {
			return new StringBuilder("Searcher on server ").append(server).toString();
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage:");
			System.out.println("\tparam[0]: warehouse name");
			System.out.println("\tparam[1]: shard servers, splited by ','");
			return;
		}
		System.out.println("init...");
		ImageSearcher searcher = null;

		if (args[1].contains(",")) {
			String[] servers = args[1].split(",");
			searcher = create(servers);
		} else
			searcher = create(args[1]);
		System.out.println("init OK");
		System.out.print("Input file>");
		Scanner reader = new Scanner(System.in);
		while (true) {
			String queryImPath = reader.nextLine();
			if (queryImPath.equals("exit"))
				break;
			File queryFile = new File(queryImPath);
			if (queryFile.exists()) {
				Query query = new ImageQuery(new Image(FileUtil.fileToBytes(queryFile)));
				long t1 = System.currentTimeMillis();
				TopSimilars top = searcher.findSimilars(new WarehouseQuery(args[0], query), 30);
				System.out.printf("Cost: %dms\n", System.currentTimeMillis() - t1);
				System.out.println(top);
			} else
				System.out.println(new StringBuilder("File is not exist ").append(queryImPath)
						.toString());
			System.out.print("Input file>");
		}
		searcher.close();
	}
}
