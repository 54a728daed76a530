package com.midadex.isimilar.distributed;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.distributed.protocol.ClusterProtocol;
import com.midadex.isimilar.distributed.util.ZooKeeperFacade;
import com.midadex.isimilar.io.SerializeUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Scanner;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.ipc.RPC;

/**
 * Client of cluster
 * 
 */
public class ClusterClient {

    public static void run(Config conf) throws IOException {
	ClusterProtocol master = getMaster(conf);
	System.out.print(">");
	Scanner reader = new Scanner(System.in);
	while (true) {
	    String cmd = reader.nextLine();
	    if (cmd.equals("exit")) {
		return;
	    }
	    if (cmd.equals("")) {
		System.out.print(">");
		continue;
	    }
	    try {
		if (processCommend(master, cmd))
		    return;
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    System.out.print(">");
	}
    }

    // return true indicating the exit of the client
    private static boolean processCommend(ClusterProtocol master, String cmd) {
	String[] tmp = cmd.split("\\s+");
	String action = tmp[0];
	if (action.equals("list")) {
	    if (tmp[1].equals("*")) {
		System.out.println(Arrays.toString(master.listServers()));
	    } else {
		System.out.println(master.getServerLoad(tmp[1]));
	    }
	} else if (action.equals("stop")) {
	    if (master.shutdownServer(tmp[1], null)) {
		System.out.println("success");
	    } else {
		System.out.println("no server " + tmp[1]);
	    }
	} else if (action.equals("stopcluster")) {
	    master.shutdownCluster();
	    return true;
	} else {
	    printUsage();
	}
	return false;
    }

    private static void printUsage() {
	System.out.println("Usage:");
	System.out.println("\tlist  (serverName|*)");
	System.out.println("\tstop  server");
	System.out.println("\tstopcluster");
    }

    private static ClusterProtocol getMaster(Config conf) throws IOException {
	ZooKeeperFacade zk = new ZooKeeperFacade(conf);
	byte[] data = zk.znodeData(DConstants.ZNODE_MASTER, null);
	zk.close();
	ServerAddress address = SerializeUtil.readWritableFromByteArray(
		new ServerAddress(), data);
	return (ClusterProtocol) RPC.getProxy(ClusterProtocol.class, 1L,
		address.getAddress(), new Configuration());

    }
}
