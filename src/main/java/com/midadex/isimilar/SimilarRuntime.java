/*
 * Holds process-wide settings in one instance created when the class loads. Verbosity comes from
 * the isimilar.verbose system property, which is false unless it parses as true. The default
 * Config also loads the file named by isimilar.conf when that property is set, printing and
 * ignoring read errors.
 */
package com.midadex.isimilar;

import java.io.File;
import java.io.IOException;

public class SimilarRuntime {
	private static final SimilarRuntime INSTANCE = new SimilarRuntime();

	private boolean isVerbose;
	private final Config defaultConf;

	private SimilarRuntime() {
		this.defaultConf = new Config(false);
		isVerbose = Boolean.parseBoolean(System.getProperty(
				"isimilar.verbose", "false"));
		String confFile = System.getProperty("isimilar.conf");
		if (confFile != null) {
			try {
				this.defaultConf.addConfigFile(new File(confFile));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	public static SimilarRuntime getRuntime() {
		return INSTANCE;
	}

	public boolean isVerbose() {
		return isVerbose;
	}

	public void setVerbose(boolean verbose) {
		this.isVerbose = verbose;
	}

	public Config getConf() {
		return this.defaultConf;
	}
}
