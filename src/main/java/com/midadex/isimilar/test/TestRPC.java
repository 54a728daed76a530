/*
 * Times Hadoop RPC calls with a trivial add protocol. With "server" as the first argument it
 * serves CalcImpl on port 53941 and blocks. Otherwise it connects as a client, makes 10 warm-up
 * calls, then times 10000 calls and prints the milliseconds taken.
 */
package com.midadex.isimilar.test;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.ipc.Server;
import org.apache.hadoop.ipc.VersionedProtocol;

public class TestRPC {
	private interface Calc extends VersionedProtocol {
		public int add(int num1, int num2);
	}

	private static class CalcImpl implements Calc {
		public int add(int num1, int num2) {
			// The client always adds 0 to Integer.MAX_VALUE, so the sum never overflows.
			return num1 + num2;
		}

		public long getProtocolVersion(String protocol, long clientVersion) throws IOException {
			// Returns 0, the same version the client proxy requests.
			return 0;
		}
	}

	private static void call(Calc calc, int times) {
		for (int i = 0; i < times; i++) {
			calc.add(Integer.MAX_VALUE, 0);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = 53941;
		// Lower-casing lets "SERVER" or "Server" also start the server.
		if (args.length > 0 && args[0].toLowerCase().equals("server")) {
			Server server = RPC.getServer(new CalcImpl(), "0.0.0.0", port, new Configuration());
			server.start();
			server.join();
		} else {
			Calc calc = (Calc) RPC.getProxy(Calc.class, 0, new InetSocketAddress("namenode.example", port), new Configuration());

			// The warm-up calls are outside the timed section.
			call(calc, 10);

			long t1 = System.currentTimeMillis();
			call(calc, 10000);

			System.out.println(System.currentTimeMillis() - t1);
		}
	}
}
