/*
 * Runs an interactive admin console. run() initialises configuration and SimilarKeeper, then reads
 * stdin lines until "exit" and passes each non-blank one to execute(). execute() treats the first
 * word as the action (create, ls or set) and parses the remaining words against the warehouse, tag
 * and taggroup options. It then calls the keeper or its profiler and prints the result; unknown
 * actions do nothing. Within create and ls, the first option present in the order warehouse, tag,
 * taggroup decides what happens.
 */
package com.midadex.isimilar.runner;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.Tag;
import com.midadex.isimilar.TagGroup;
import com.midadex.isimilar.admin.Configurations;
import com.midadex.isimilar.admin.SimilarKeeper;
import com.midadex.isimilar.admin.WarehouseConfig;
import com.midadex.isimilar.admin.WarehouseDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.StringTokenizer;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;

public class SimilarConsole {

	/**
	 * Reused for every command and cleared first, which assumes commands run one at a time.
	 */
	private static ArrayList<String> cmdStrings = new ArrayList<String>();
	private static Parser parser = new BasicParser();
	private static Options opts = new Options();
	

	static {
		opts.addOption("warehouse", true, "warehouse");
		opts.addOption("tag", true, "image tag");
		opts.addOption("taggroup", true, " tag group");
	}

	private static void execute(String cmd) throws ParseException {

		StringTokenizer st = new StringTokenizer(cmd);

		// run() passes only non-blank lines, so this token always exists.
		String action = st.nextToken();

		cmdStrings.clear();

		while (st.hasMoreTokens())
			cmdStrings.add(st.nextToken());

		CommandLine cmdLine = parser.parse(opts, cmdStrings.toArray(new String[cmdStrings.size()]));

		SimilarKeeper keeper = SimilarKeeper.getInstance();

		// create the object
		if (action.equals("create")) {
			if (cmdLine.hasOption("warehouse")) {
				System.out.println(keeper.createWarehouse(cmdLine.getOptionValue("warehouse"), null));
			} else if (cmdLine.hasOption("tag")) {
				// The tag is written as group:name. For example, "Web:URL" gives group Web and tag
				// URL, and with "a:b:c" only a and b are used.
				String[] tmp = cmdLine.getOptionValue("tag").split(":");
				if (tmp.length < 2) {
					System.err.println(new StringBuilder("Bad tag ").append(cmdLine.getOptionValue("tag")));
					return;
				}
				TagGroup group = TagGroup.get(tmp[0]);
				if (group != null) {
					System.out.println(keeper.addTag(tmp[1], group));
				} else
					System.err.println(new StringBuilder("No tag group ").append(tmp[0]));
			} else if (cmdLine.hasOption("taggroup")) {
				// Words that are not options form the description. For example, "create -taggroup
				// Web web pages" gives group Web and description "web pages".
				String[] tmp = cmdLine.getArgs();
				if (tmp.length < 1) {
					System.out.println("No tag group discription was found");
					return;
				}
				StringBuilder description = new StringBuilder();
				description.append(tmp[0]);
				for (int i = 1; i < tmp.length; i++)
					description.append(' ').append(tmp[i]);
				System.out.println(keeper.addTagGroup(cmdLine.getOptionValue("taggroup"), description.toString()));
				return;

			} else {
				System.err.println("Bad option for create");
			}
			// list the object
		} else if (action.equals("ls")) {
			if (cmdLine.hasOption("warehouse")) {
				String name = cmdLine.getOptionValue("warehouse");
				// The value "*" lists every warehouse instead of describing one.
				if (name.equals("*")) {
					System.out.println(keeper.getProfiler().listWarehouses());
					return;
				} else {
					WarehouseDescriptor descriptor = keeper.getProfiler().warehouseDescriptor(name);
					if (descriptor == null)
						System.err.println(new StringBuilder("No warehouse ").append(name));
					else
						System.out.println(descriptor);
				}
			} else if (cmdLine.hasOption("taggroup")) {
				String name = cmdLine.getOptionValue("taggroup");
				if (name.equals("*")) {
					System.out.println(keeper.getProfiler().listTagGroups());
					return;
				} else {
					TagGroup group = TagGroup.get(name);
					if (group != null) {
						System.out.println(group.toString());
						System.out.print("Tags: ");
						for (Tag tag : group.listAllTags()) {
							System.out.print(tag.name());
							System.out.print(" ");
						}
						System.out.println();
						return;
					}
					System.err.println(new StringBuilder("No tag group ").append(name));
				}
			} else {
				System.err.println("Bad option for ls");
			}
		} else if (action.equals("set")) {
			if (cmdLine.hasOption("warehouse")) {
				String name = cmdLine.getOptionValue("warehouse");

				String[] tmp = cmdLine.getArgs();
				if (tmp.length < 1) {
					System.out.println("No config entity was found");
					return;
				}
				// Each argument is key=value, and the key is uppercased to a WarehouseProp
				// constant, so k=v sets K to v. A missing '=' or an unknown key prints the error
				// and returns before anything is applied.
				WarehouseConfig conf = new WarehouseConfig();
				for (String str : tmp) {

					String[] kv = str.split("=");
					try {
						conf.setProperty(WarehouseConfig.WarehouseProp.valueOf(kv[0].toUpperCase()), kv[1]);
					} catch (Exception e) {
						System.out.println(e.getMessage());
						return;
					}
				}
				// Reached only after every pair has parsed, so a configuration is applied whole or
				// not at all.
				keeper.updateWarehouseConfig(name, conf);
			} else {
				System.out.println("No warehouse specified");
				return;
			}
		}
	}

	public static void run(Config conf) throws IOException {

		Configurations.setRootUri(conf);
		if (!SimilarKeeper.isInited())
			SimilarKeeper.init(conf);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		System.out.println("------------------------------------------");
		System.out.println("Welcome to iSimliar command line v1");
		System.out.println("                        Powered by jdoe");
		System.out.println("------------------------------------------");
		System.out.println();

		Scanner commendLine = new Scanner(System.in);
		String line = null;
		System.out.print(">");
		while ((line = commendLine.nextLine()) != null) {
			// Only the exact text "exit" ends the loop, with no trimming.
			if (line.equals("exit"))
				break;
			if (!line.trim().equals("")) {
				try {
					execute(line);
				} catch (ParseException e) {
					System.err.println(new StringBuilder("bad input for ").append(line));
				}
			}
			System.out.print(">");
		}
	}
}
