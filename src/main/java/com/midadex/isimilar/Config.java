/*
 * Holds string key/value settings in a Properties table and reads them back as strings, numbers,
 * booleans or classes, falling back to a caller's default when a key is absent. A new instance can
 * start empty, copy another Config, or copy the runtime's shared Config, and then layer more
 * sources on top with later loads.
 */
package com.midadex.isimilar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * @brief Config class. Store configuration parameters
 * 
 */
public final class Config {

	private Properties properties = new Properties();

	public Config() {
		this(false);
	}

	public Config(Config conf) {
		properties.putAll(conf.properties);
	}

	/**
	 * With true, the runtime's current entries are copied once at construction, so later changes
	 * on either side do not reach the other.
	 */
	public Config(boolean loadDefault) {
		if (loadDefault == true) {
			properties.putAll(SimilarRuntime.getRuntime().getConf().properties);
		}
	}

	/**
	 * Entries read from the file overwrite any existing keys of the same name.
	 */
	public void addConfigFile(File configFile) throws IOException {
		properties.load(new FileInputStream(configFile));
	}

	public void addConfigSource(InputStream in) throws IOException {
		properties.load(in);
	}

	public String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * A missing or empty value gives the default; any other text that is not a valid int throws
	 * NumberFormatException.
	 */
	public int getInt(String key, int defaultValue) {
		String value = properties.getProperty(key);
		if (value == null || value.equals(""))
			return defaultValue;
		return Integer.parseInt(value);
	}

	public double getDouble(String key, double defaultValue) {
		String value = properties.getProperty(key);

		if (value == null || value.equals(""))
			return defaultValue;
		return Double.parseDouble(value);
	}

	public long getLong(String key, long defaultValue) {
		String value = properties.getProperty(key);
		if (value == null || value.equals(""))
			return defaultValue;

		return Long.parseLong(value);
	}

	/**
	 * The default applies only when the key is missing: a present empty value gives false, and so
	 * does any text other than "true" in any letter case.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		String value = properties.getProperty(key, String
				.valueOf(defaultValue));
		return Boolean.parseBoolean(value);
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	public boolean containsProperty(String key) {
		return properties.containsKey(key);
	}

	/**
	 * Any failure, including a missing key or a class that cannot be found, yields the default.
	 */
	public Class<?> getClass(String key, Class<?> defaultValue) {
		try {
			return Class.forName(getProperty(key));
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
