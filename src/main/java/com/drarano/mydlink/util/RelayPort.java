/*
 * Value holder set at construction; the main port is the only port read back here.
 */
package com.drarano.mydlink.util;

/**
 * The relay server's legacy and main ports, and the tunnel's local port as text ("-1" once torn
 * down).
 */
public class RelayPort {
	private int legacyPort;
	private int mainPort;
	/**
	 * Null until setRelayport runs.
	 */
	private String relayport;

	public RelayPort(int legacyPort, int mainPort) {
		this.legacyPort = legacyPort;
		this.mainPort = mainPort;
	}

	public int getMainPort() {
		return mainPort;
	}

	public void setRelayport(String relayport) {
		this.relayport = relayport;
	}
}
