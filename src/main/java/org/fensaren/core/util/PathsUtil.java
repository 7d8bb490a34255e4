package org.fensaren.core.util;

import cz.cytefen.maxpr.ConfigUtil;

import java.io.File;

public final class PathsUtil {
	private PathsUtil() {
	}

	/** "http", "https" or "file" for a URL with that scheme, otherwise null (a plain path). */
	public static String getProtocol(String url) {
		for (String protocol : new String[] { "http", "https", "file" }) {
			if (url.startsWith(protocol + "://")) {
				return protocol;
			}
		}
		return null;
	}

	/** Directory of the running jar when it is writable, otherwise the user's config folder. */
	public static File getAppDir(Class<?> clazz) {
		return ConfigUtil.jarDirWrittable() ? ConfigUtil.getJarDir() : ConfigUtil.getHomeDir();
	}
}
