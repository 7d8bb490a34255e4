/*
 * Reads the version from the classpath resource /fensaren.properties anew on each call. A missing
 * resource, a read error or an absent version key gives "unknown".
 */
package cz.cytefen.maxpr.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Resource {
	private Resource() {
	}

	/** Project version written into fensaren.properties by the build. */
	public static String getVersion() {
		Properties properties = new Properties();
		try (InputStream in = Resource.class.getResourceAsStream("/fensaren.properties")) {
			properties.load(in);
		} catch (IOException | NullPointerException e) {
			return "unknown";
		}
		return properties.getProperty("version", "unknown");
	}
}
