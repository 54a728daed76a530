/*
 * Locates and loads configuration files relative to one process-wide root URI, which defaults to a
 * conf directory under the working directory. A static initializer registers Hadoop's URL stream
 * handler, so the root may also use Hadoop filesystem schemes. The stream openers resolve names
 * against the current root, and the getConfig variants read one stream into a fresh Config and
 * then close it. Each lookup reads rootUri at call time, so lookups made before setRootUri use the
 * earlier root.
 */
package com.midadex.isimilar.admin;

import com.midadex.isimilar.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.apache.hadoop.fs.FsUrlStreamHandlerFactory;
import org.apache.log4j.Logger;

public class Configurations {

	/**
	 * 默认情况，配置文件所在的路径
	 */
	private static final URI DEFAULT_ROOT = new File(System.getProperty("user.dir"), "conf").getAbsoluteFile().toURI();

	private static final String SPLIT = "/";

	private static volatile URI rootUri = DEFAULT_ROOT;

	private static final Logger LOG = Logger.getLogger(Configurations.class);

	static {
		try {
			// The JVM accepts only one URL stream handler factory; if one is already installed,
			// the resulting Error is caught and only logged, and that factory stays in place.
			URL.setURLStreamHandlerFactory(new FsUrlStreamHandlerFactory());
		} catch (Throwable e) {
			LOG.warn(e.getMessage());
		}
	}

	public static InputStream openStream(String confFileName) throws IOException {
		return rootUri.resolve(confFileName).toURL().openStream();
	}

	public static InputStream openStream(String warehouse, String confFileName) throws IOException {
		return rootUri.resolve(warehouse + SPLIT + confFileName).toURL().openStream();
	}

	public static Config getConfig(String confFileName) throws IOException {
		InputStream in = openStream(confFileName);
		Config conf = new Config(false);
		try {
			conf.addConfigSource(in);
		} finally {
			in.close();
		}
		return conf;
	}

	public static Config getWarehouseConfig(String warehouse, String confFileName) throws IOException {
		InputStream in = openStream(warehouse, confFileName);
		Config conf = new Config(false);
		try {
			conf.addConfigSource(in);
		} finally {
			in.close();
		}
		return conf;
	}

	/**
	 * Any failure, a missing file included, yields the supplied fallback Config instead of an
	 * exception.
	 */
	public static Config getConfig(String confFileName, Config conf) {
		try {
			return getConfig(confFileName);
		} catch (Exception e) {
			return conf;
		}
	}

	public static String getFileUrl(String confFileName) {
		try {
			return rootUri.resolve(confFileName).toURL().toString();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public static synchronized void setRootUri(String rootUriStr) {
		if (rootUriStr == null || rootUriStr.equals("")) {
			rootUri = DEFAULT_ROOT;
		} else {
			if (!rootUriStr.endsWith("/")) {
				rootUriStr += "/";
			}
			rootUri = URI.create(rootUriStr);
		}
		LOG.info("Set configuration root dir " + rootUri.toString());
	}

	public static synchronized void setRootUri(Config conf) {
		String str = conf.getProperty("isimilar.config.root");
		setRootUri(str);
	}

}
