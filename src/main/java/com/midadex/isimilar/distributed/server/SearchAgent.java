/*
 * Holds a standalone program entry point within the distributed server package.
 */
package com.midadex.isimilar.distributed.server;

public class SearchAgent {

	public static void main(String[] args) {
	}

}
