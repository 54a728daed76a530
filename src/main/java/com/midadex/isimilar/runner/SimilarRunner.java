/*
 * Starts one role chosen by the first command-line argument: the admin console, a master or slave
 * server, a shard or cluster client, or the warehouse tools. Each role gets the runtime's shared
 * configuration, and an unknown command only prints a message.
 */
package com.midadex.isimilar.runner;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.SimilarRuntime;
import com.midadex.isimilar.distributed.ClusterClient;
import com.midadex.isimilar.distributed.Server;
import com.midadex.isimilar.distributed.ShardClient;
import com.midadex.isimilar.distributed.WarehouseTools;
import com.midadex.isimilar.distributed.master.Master;
import com.midadex.isimilar.distributed.server.DaemonServer;

import java.util.Arrays;

import org.apache.log4j.PropertyConfigurator;

public class SimilarRunner {
	public static void main(String[] args) throws Exception {
		String cmd = args[0];
		// Log4j is configured from the file named by this system property only when the property
		// is set.
		if (System.getProperty("isimilar.log.conf") != null)
			PropertyConfigurator.configure(System.getProperty("isimilar.log.conf"));

		Config conf = SimilarRuntime.getRuntime().getConf();

		if (cmd.equals("admin"))
			SimilarConsole.run(conf);
		else if (cmd.equals("master"))
			Server.run(Master.class, conf);
		else if (cmd.equals("slave"))
			Server.run(DaemonServer.class, conf);
		else if (cmd.equals("shard"))
			ShardClient.run(conf);
		else if (cmd.equals("cluster"))
			ClusterClient.run(conf);
		else if (cmd.equals("wt")) {
			WarehouseTools tools = new WarehouseTools(conf);
			// The command word is dropped and the remaining arguments go to the tool.
			tools.runTool(Arrays.copyOfRange(args, 1, args.length));
		} else {
			System.out.println(new StringBuilder("Bad command: ").append(cmd));
		}

	}
}
