package com.midadex.isimilar.distributed;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.distributed.protocol.MasterIndexProtocol;
import com.midadex.isimilar.distributed.util.ZooKeeperFacade;
import com.midadex.isimilar.io.SerializeUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Scanner;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.ipc.RPC;

public class ShardClient {
	public static void main(String[] args) throws IOException {
		MasterIndexProtocol master = (MasterIndexProtocol) RPC.getProxy(MasterIndexProtocol.class, 1L,
				new InetSocketAddress("master.example", DConstants.MASTER_PORT), new Configuration());
		System.out.print(">");
		Scanner reader = new Scanner(System.in);
		while (true) {
			String cmd = reader.nextLine();
			if (cmd.equals("exit"))
				break;
			if (!cmd.equals(""))
				try {
					processCommend(master, cmd);
				} catch (Exception e) {
					e.printStackTrace();
				}
			System.out.print(">");
		}
	}

	public static void run(Config conf) throws IOException {
		MasterIndexProtocol master = getMaster(conf);
		System.out.print(">");
		Scanner reader = new Scanner(System.in);
		while (true) {
			String cmd = reader.nextLine();
			if (cmd.equals("exit"))
				break;
			if (!cmd.equals(""))
				try {
					processCommend(master, cmd);
				} catch (Exception e) {
					e.printStackTrace();
				}
			System.out.print(">");
		}
	}

	private static MasterIndexProtocol getMaster(Config conf) throws IOException {
		ZooKeeperFacade zk = new ZooKeeperFacade(conf);
		byte[] data = zk.znodeData("/isimilar_v2/master", null);
		zk.close();
		ServerAddress address = SerializeUtil.readWritableFromByteArray(new ServerAddress(), data);
		return (MasterIndexProtocol) RPC.getProxy(MasterIndexProtocol.class, 1L, address.getAddress(),
				new Configuration());
	}

	private static void processCommend(MasterIndexProtocol master, String cmd) throws Exception {
		String tmp[] = cmd.split("\\s+");
		String action = tmp[0];
		if (action.equals("add"))
			master.addShard(tmp[1], tmp[2]);
		else if (action.equals("assign"))
			master.assign(tmp[1]);
		else if (action.equals("reassign"))
			master.reassign(tmp[1], tmp[2]);
		else if (action.equals("unassign"))
			master.unassign(tmp[1]);
		else if (action.equals("remove"))
			master.removeShard(tmp[1]);
		else if (action.equals("list"))
			printAssignment(master.getWarehouseShards(tmp[1]));
		else {
			printUsage();
			return;
		}
		System.out.println("success");
	}

	private static void printUsage() {
		System.out.println("Usage:");
		System.out.println("\tadd  shardName shardURL");
		System.out.println("\tassign  shardName");
		System.out.println("\treassign  shardName serverName");
		System.out.println("\tunassign  shardName");
		System.out.println("\tremove  shardName");
		System.out.println("\tlist  warehouseName");
	}

	private static void printAssignment(MapWritable assignment) {
		if (assignment.size() == 0)
			System.out.println("No shard");
		else {
			System.out.println(new StringBuilder("Total ").append(assignment.size())
					.append(" shards").toString());
		}
		for (Map.Entry<Writable, Writable> entry : assignment.entrySet()) {
			System.out.print(entry.getKey());
			System.out.print('\t');
			System.out.println(entry.getValue());
		}
	}
}
