/*
 * Stand-in for the native library uusnative.01 behind NornedexHttpService: a Robolectric shadow,
 * named in robolectric.properties, that runs the local HTTP service in Java on 127.0.0.1.
 * A request GET /<path>?<host>[?<query>] is answered from <folder>/<path>; when that file is
 * missing, http://<host>/<path>[?<query>] is fetched, stored there and answered.
 */
package com.nornedex.mini;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NornedexHttpService.class)
public class ShadowNornedexHttpService {

	private HttpServer server;
	private File folder;

	@Implementation
	protected int startHttpService(String host, int port, int netMode) {
		folder = new File(host);
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	@Implementation
	protected void stopHttpService() {
		server.stop(0);
	}

	@Implementation
	protected void cleanNative() {
		deleteMp4(folder);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		File file = new File(folder, path);
		if (!file.isFile() && query != null) {
			int mark = query.indexOf('?');
			String host = mark < 0 ? query : query.substring(0, mark);
			String remote = "http://" + host + path + (mark < 0 ? "" : query.substring(mark));
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(remote).openConnection();
				if (connection.getResponseCode() == 200) {
					file.getParentFile().mkdirs();
					try (InputStream in = connection.getInputStream()) {
						Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			} catch (IOException e) {
				file.delete();
			}
		}
		if (!file.isFile()) {
			exchange.sendResponseHeaders(502, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	private static void deleteMp4(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteMp4(file);
			} else if (file.getName().endsWith(".mp4")) {
				file.delete();
			}
		}
	}
}
