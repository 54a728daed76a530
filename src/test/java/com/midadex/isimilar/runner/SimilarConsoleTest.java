/*
 * Feeds a script of commands to SimilarConsole.run through swapped System.in, out and err, then
 * checks the captured output and error text; SimilarKeeper's rules are also checked by calling it
 * directly. Both tests share one process-wide SimilarKeeper that is created on first use, so state
 * persists between them and each test uses its own warehouse and group names.
 */
package com.midadex.isimilar.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.admin.SimilarKeeper;
import com.midadex.isimilar.admin.SimilarKeeper.OpStatus;
import com.midadex.isimilar.admin.WarehouseConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

/** the admin console (SimilarRunner admin) over the keeper of the memory run model */
public class SimilarConsoleTest {

	/** create, ls and set of warehouses, tag groups and tags, and a bad option */
	@Test
	public void consoleCreatesListsAndSetsWarehousesAndTags() throws Exception {
		// The script runs in order and ends with exit. A second create of the same warehouse, tag
		// group or tag is expected to report EXIST.
		String[] outs = console("create -warehouse consolewh", "create -warehouse consolewh", "ls -warehouse consolewh",
				"set -warehouse consolewh tiny_size=64 index_feats=SIFT,TINY", "ls -warehouse consolewh",
				"create -taggroup consolegroup four legged", "create -taggroup consolegroup again",
				"create -tag consolegroup:cat", "create -tag consolegroup:cat", "create -tag consolegroup:dog",
				"ls -taggroup consolegroup", "create -tag nogroup:cat", "create -bogus x", "exit");
		String out = outs[0];
		// Output opens with a banner of dashes; cutting at the first '>' drops it, leaving one '>'
		// prompt before each response.
		assertTrue(out, out.startsWith("------"));
		out = out.substring(out.indexOf('>'));
		assertTrue(out, out.startsWith(">SUCCESS\n>EXIST\n>id: "));
		// Before the set command, TINY_SIZE shows its value of 200.
		assertTrue(out, out.contains("TINY_SIZE: 200\n"));
		out = out.substring(out.indexOf("TAG_GROUPS"));
		// After set, INDEX_FEATS may list SIFT and TINY in either order, and TINY_SIZE reads 64.
		assertTrue(out, out.matches("(?s)TAG_GROUPS: \n\n>>id: .*INDEX_FEATS: (SIFT,TINY|TINY,SIFT)\nTINY_SIZE: 64\n.*"));
		out = out.substring(out.indexOf(">SUCCESS"));
		// Trace: the taggroup create succeeds and its repeat gives EXIST; cat succeeds, its repeat
		// gives EXIST, and dog succeeds; ls prints the description and both tags. The final ">>>"
		// are the prompts for nogroup, bogus and exit, whose messages go to stderr instead.
		assertTrue(out, out.matches("(?s)>SUCCESS\n>EXIST\n>SUCCESS\n>EXIST\n>SUCCESS\n"
				+ ">Tag group consolegroup: four legged\nTags: (cat dog|dog cat) \n>>>"));
		assertEquals("No tag group nogroup\nbad input for create -bogus x\n", outs[1]);
	}

	/** names must not hold the separators of group:tag and of lists; what is absent is not updated; ids count up */
	@Test
	public void keeperRules() {
		SimilarKeeper keeper = keeper();
		// Names holding ':' or ',', and the empty name, must throw IllegalArgumentException.
		for (String bad : new String[] { "a:b", "a,b", "" }) {
			try {
				keeper.createWarehouse(bad, null);
				fail(bad);
			} catch (IllegalArgumentException e) {
			}
		}
		assertEquals(OpStatus.NOT_EXIST, keeper.updateWarehouseConfig("keeperabsent", new WarehouseConfig()));
		assertEquals(OpStatus.NOT_EXIST, keeper.disableWarehouse("keeperabsent"));
		// Two successive ids for the same name differ by exactly 1.
		long id = keeper.getUniqueID("keeperrules");
		assertEquals(id + 1, keeper.getUniqueID("keeperrules"));
	}

	private static SimilarKeeper keeper() {
		// init runs only once per process; later calls reuse the existing instance.
		if (!SimilarKeeper.isInited())
			SimilarKeeper.init(new Config());
		return SimilarKeeper.getInstance();
	}

	private static String[] console(String... lines) throws Exception {
		keeper(); // the log appenders take the streams before they are swapped
		StringBuilder in = new StringBuilder();
		for (String line : lines)
			in.append(line).append('\n');
		InputStream stdin = System.in;
		PrintStream stdout = System.out, stderr = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(in.toString().getBytes("UTF-8")));
		System.setOut(new PrintStream(out, true, "UTF-8"));
		System.setErr(new PrintStream(err, true, "UTF-8"));
		try {
			SimilarConsole.run(new Config());
		} finally {
			System.setIn(stdin);
			System.setOut(stdout);
			System.setErr(stderr);
		}
		return new String[] { out.toString("UTF-8"), err.toString("UTF-8") };
	}
}
