/*
 * Test helper for the stand-in booking server (BookingServer), which stands in for the real one
 * that cannot be had here. Use: @ClassRule public static ServerRule server = new ServerRule();
 * Before the class it starts a fresh server from the seed on 127.0.0.1:80; after it, stops it.
 */
package com.ellefen.yygh.server;

import java.io.IOException;

import org.junit.rules.ExternalResource;

public class ServerRule extends ExternalResource {
	private BookingServer server;

	@Override
	protected void before() throws IOException {
		start();
	}

	@Override
	protected void after() {
		stop();
	}

	/** Starts a fresh server from the seed, if none runs. */
	public void start() throws IOException {
		if (server == null) server = BookingServer.start();
	}

	/** Stops the server, so the app meets no server. */
	public void stop() {
		if (server != null) server.stop();
		server = null;
	}

	/** The text of the last stand-in SMS sent to this mobile, or null. */
	public String lastSms(String mobile) {
		return server == null ? null : server.lastSms(mobile);
	}
}
