/*
 * Downloads one URL into a directory over HttpURLConnection, optionally through an HTTP proxy. A
 * non-2xx status fails with an HttpIOException, and the finally block disconnects the connection
 * in every case.
 */
package org.fensaren.core.util;

import cz.cytefen.file.PathUtil;
import cz.cytefen.http.HttpIOException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public final class Download {
	private Download() {
	}

	/**
	 * Downloads the URL into the directory under its last path part, through the proxy when a host
	 * is given.
	 */
	public static Path download(String url, String dir, String proxyHost, Integer proxyPort) throws IOException {
		// A null or blank host means a direct connection, and a host given without a port uses
		// port 80.
		Proxy proxy = proxyHost == null || proxyHost.isBlank() ? Proxy.NO_PROXY
				: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort != null ? proxyPort : 80));
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
		try {
			int status = connection.getResponseCode();
			// Only a 2xx status counts as success. For example, a 404 throws before any target
			// file is written.
			if (status < 200 || status >= 300) {
				throw new HttpIOException("HTTP " + status + " for " + url);
			}
			Path target = Paths.get(dir, PathUtil.getLastPartFromPath(url));
			try (InputStream in = connection.getInputStream()) {
				// REPLACE_EXISTING overwrites an earlier download that has the same name.
				Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
			}
			return target;
		} finally {
			connection.disconnect();
		}
	}
}
