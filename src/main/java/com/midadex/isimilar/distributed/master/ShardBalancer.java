/*
 * Runs as a daemon thread that periodically evens out shard counts across servers. After each
 * sleep, checkBalance compares every server's total shard count with the rounded-up average.
 * Servers above it by more than one are overloaded; servers below it by more than one, with over
 * 2048 MB free, are underloaded. When both kinds exist, it fills the shared plans list, which
 * doBalance then applies through the shard tracker before clearing it.
 */
package com.midadex.isimilar.distributed.master;

import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.distributed.protocol.ServerLoad;
import com.midadex.isimilar.distributed.protocol.ShardLoad;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

class ShardBalancer extends Thread
{
	/**
	 * One pending move. The source is set during the overload scan, and the destination is set
	 * when the move is paired with an underloaded server.
	 */
	private static class Plan
	{
		private String shardName;
		private String src;
		private String dest;

		@Override
		public String toString()
		{
			return new StringBuilder("Plan [shardName=").append(shardName).append(", src=").append(src)
					.append(", dest=").append(dest).append("]").toString();
		}
	}

	private static final Logger LOG = Logger.getLogger(Master.class);

	private final Master master;
	/**
	 * Filled by generateBanlancePlans and drained by doBalance, both on this thread, then emptied
	 * at the end of each round.
	 */
	private final LinkedList<Plan> plans = new LinkedList<>();
	private long balanceInterval;

	public ShardBalancer(Master master)
	{
		this.master = master;
		setName("Shard Balancer Thread");
		setDaemon(true);
		// Milliseconds to sleep between rounds; the default is five minutes.
		balanceInterval = master.getConfig().getLong("isimilar.distributed.master.balance.interval", 300000L);
	}

	@Override
	public void run()
	{
		while (master.isRunning())
		{
			try
			{
				sleep(balanceInterval);
			}
			catch (InterruptedException e)
			{
				LOG.warn("Shard Balancer Thread interrupted, exit....");
				return;
			}
			if (checkBalance())
			{
				doBalance();
			}
			else
			{
				LOG.info("Skip balance...");
			}
		}
	}

	private boolean checkBalance()
	{
		int shardCount = master.shardTracker.onlineShardCount();
		String[] servers = master.serverTracker.getAllServersArray();
		if (servers.length == 0)
		{
			return false;
		}

		// Ceiling of shards per server. For example, 10 shards on 3 servers gives 3 remainder 1,
		// so the average is 4.
		int average = shardCount / servers.length;
		if ((shardCount % servers.length) != 0)
		{
			average++;
		}

		Map<String, Integer> serverOverload = new HashMap<String, Integer>();
		Map<String, Integer> serverUnderload = new HashMap<String, Integer>();

		String server;
		for (String s : servers)
		{
			server = s;
			ServerLoad load = master.serverTracker.getServerLoad(server);
			// Servers with no reported load go into neither map.
			if (load != null)
			{
				// A difference of one shard either way is tolerated, so a diff of exactly 1 or -1
				// triggers nothing.
				int diff = totalShard(load) - average;
				if (diff > 1)
				{
					serverOverload.put(server, diff);
				}
				else if (diff < -1 && load.getFreeSpaceMB() > 2048)
				{
					serverUnderload.put(server, -diff);
				}
			}
		}
		// get plans;
		if (serverOverload.size() > 0 && serverUnderload.size() > 0)
		{
			generateBanlancePlans(serverOverload, serverUnderload, average);
			return true;
		}

		return false;
	}

	private void generateBanlancePlans(Map<String, Integer> serverOverload, Map<String, Integer> serverUnderload,
			int average)
	{
		LinkedList<Plan> shardsToMove = new LinkedList<Plan>();
		for (Map.Entry<String, Integer> entry : serverOverload.entrySet())
		{
			ServerLoad load = master.serverTracker.getServerLoad(entry.getKey());
			if (load == null)
			{
				continue;
			}

			// Each overloaded server offers at most its excess; an excess of 2 offers its first
			// two listed shards.
			int count = entry.getValue();
			for (String shard : ShardTracker.getShardsFromServerLoad(load))
			{
				Plan plan = new Plan();
				plan.shardName = shard;
				plan.src = entry.getKey();
				shardsToMove.add(plan);
				if (--count == 0)
				{
					break;
				}
			}
		}

		for (Map.Entry<String, Integer> entry : serverUnderload.entrySet())
		{
			int count = entry.getValue();
			Plan plan = null;
			// Underloaded servers take candidates in queue order, up to their deficit. Any
			// candidates left over get no destination and are never added to plans.
			while (count-- > 0 && (plan = shardsToMove.poll()) != null)
			{
				plan.dest = entry.getKey();
				plans.add(plan);
			}
		}
	}

	private int totalShard(ServerLoad load)
	{
		int count = 0;
		for (ShardLoad shardLoad : load.getShardLoads())
		{
			count += shardLoad.shardCount();
		}
		return count;
	}

	private void doBalance()
	{
		for (Plan plan : plans)
		{
			try
			{
				master.shardTracker.reassign(plan.shardName, plan.dest);
			}
			catch (SimilarException e)
			{
				// A failed reassignment is logged and skipped, and the remaining plans still run.
				LOG.warn(plan + " failed for " + e.getMessage());
				continue;
			}
			if (LOG.isInfoEnabled())
			{
				LOG.info(new StringBuilder("Do balance for ").append(plan).toString());
			}
		}

		plans.clear();
	}
}
