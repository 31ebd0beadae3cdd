/*
 * A plain holder of one tunnel slot's settings, written through setters; TsaController reads the
 * bid and peer id from it when opening a session.
 */
package com.drarano.mydlink.util;

import com.drarano.mydlink.entity.Device;

/**
 * Settings of one relay tunnel slot. The failed count is read by the tunnel monitor thread, so it
 * is volatile.
 */
public class SystemConfig {
	private String xStuntServerIp1;
	private String xStuntServerIp2;
	private String relayServerIp;
	/**
	 * Sent as the did in the tunnel's SESSION line.
	 */
	private String peerId;
	/**
	 * A null bid makes tsa_client_connect return -1 before any connection is made.
	 */
	private String myBid;
	private RelayPort relayPort;
	private Device device;
	private String servAddr;
	private String accessKey;
	private String authToken;
	private boolean useHttpTunnel;
	/**
	 * Volatile so that a reset on one thread is seen by a reader on another.
	 */
	private volatile int failedCount;

	public void setXStuntServerIp1(String ip) {
		xStuntServerIp1 = ip;
	}

	public void setXStuntServerIp2(String ip) {
		xStuntServerIp2 = ip;
	}

	public void setRelayServerIp(String ip) {
		relayServerIp = ip;
	}

	public String getPeerId() {
		return peerId;
	}

	public void setPeerId(String id) {
		peerId = id;
	}

	public String getMyBid() {
		return myBid;
	}

	public void setMyBid(String bid) {
		myBid = bid;
	}

	public RelayPort getRelayPort() {
		return relayPort;
	}

	/**
	 * Stores the given RelayPort object itself, so later changes to that object show here.
	 */
	public void setRelayPort(RelayPort port) {
		relayPort = port;
	}

	public void setDevice(Device d) {
		device = d;
	}

	public void setServAddr(String addr) {
		servAddr = addr;
	}

	public void setAccessKey(String key) {
		accessKey = key;
	}

	public void setAuthToken(String token) {
		authToken = token;
	}

	public void setUseHttpTunnel(boolean use) {
		useHttpTunnel = use;
	}

	public int getFailedCount() {
		return failedCount;
	}

	public void resetFailedCount() {
		failedCount = 0;
	}
}
