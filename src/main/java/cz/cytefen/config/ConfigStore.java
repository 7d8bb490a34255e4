/*
 * Settings kept in a properties file under ConfigUtil.getHomeDir(): loaded on first use and
 * written again on every put. A missing or unparsable value gives the caller's default.
 */
package cz.cytefen.config;

import cz.cytefen.maxpr.ConfigUtil;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * properties: null until the first get or put. From then on it is the in-memory copy that every
 * get reads and every put writes out in full.
 */
public class ConfigStore {
	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigStore.class);

	private final String fileName;

	private Properties properties;

	public ConfigStore(String fileName) {
		this.fileName = fileName;
	}

	public synchronized String getValue(String key, String defaultValue) {
		return load().getProperty(key, defaultValue);
	}

	public int getIntValue(String key, int defaultValue) {
		try {
			// The default goes in as text, so a missing key parses back to it. trim accepts " 42 "
			// as 42, while text such as "4x" falls back to the default.
			return Integer.parseInt(getValue(key, String.valueOf(defaultValue)).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public boolean getBoolValue(String key, boolean defaultValue) {
		// Stored text other than "true" (in any letter case) gives false, not the default; for
		// example "yes" reads as false.
		return Boolean.parseBoolean(getValue(key, String.valueOf(defaultValue)).trim());
	}

	public synchronized void putValue(String key, String value) {
		// Loading first keeps the keys already in the file when the file is rewritten. After a
		// failed write, the new value still stays in memory for later gets.
		load().setProperty(key, value);
		File file = file();
		try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			properties.store(writer, null);
		} catch (IOException e) {
			LOGGER.warn("Unable to write " + file, e);
		}
	}

	public void putIntValue(String key, int value) {
		putValue(key, String.valueOf(value));
	}

	public void putBoolValue(String key, boolean value) {
		putValue(key, String.valueOf(value));
	}

	private Properties load() {
		// Runs once: properties is set before reading, so a file that fails to read keeps what was
		// loaded so far and is not read again.
		if (properties == null) {
			properties = new Properties();
			File file = file();
			if (file.isFile()) {
				try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
					properties.load(reader);
				} catch (IOException e) {
					LOGGER.warn("Unable to read " + file, e);
				}
			}
		}
		return properties;
	}

	private File file() {
		return new File(ConfigUtil.getHomeDir(), fileName);
	}
}
