/*
 * Stand-in for the vote server at pack.service.example:8080 (stubs/hosts points that name at
 * this machine): answers /userAction.do with 200, or with the status that a run sets, and keeps
 * each request's query for the runs that vote to read.
 */
package com.nornedex.mini;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VoteServer {

	final List<String> queries = new CopyOnWriteArrayList<String>();
	volatile int status = 200;
	private final HttpServer server;

	public VoteServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
		server.createContext("/userAction.do", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				queries.add(exchange.getRequestURI().getRawQuery());
				exchange.sendResponseHeaders(status, -1);
				exchange.close();
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}
}
