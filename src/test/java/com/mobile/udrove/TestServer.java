/*
 * Builds the base address from the shared server's port and sets it again as app.domain on every
 * call; server() goes through url() so the property is set before the caller uses the server.
 */
package com.mobile.udrove;

import fleetserver.FleetServer;

/**
 * The fleet server stand-in for tests: one per JVM (FleetServer.shared(); the surefire argLine keeps the fleetserver
 * classes out of Robolectric's sandbox, so every test class sees the same server and can read its state). url() starts
 * it on a free port when needed and points the app at it through the "app.domain" property, which HTTPConstants reads
 * once: call it in @BeforeClass, before any app class that reads HTTPConstants.
 */
public class TestServer {

	public static synchronized String url() {
		String url = "http://127.0.0.1:" + FleetServer.shared().port() + "/";
		System.setProperty("app.domain", url);
		return url;
	}

	public static FleetServer server() {
		url();
		return FleetServer.shared();
	}
}
