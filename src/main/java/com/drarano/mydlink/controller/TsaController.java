/*
 * Keeps one relay session per bid. tsa_input stores the relay address, and tsa_client_connect
 * opens a Tunnel to it and publishes a started ProxyServer under the config's bid. The lookup
 * methods then ask that proxy for loopback ports. tsa_input must run first, because connect
 * refuses while relayIp is null. The map is the only state shared across sessions; tsa_stop
 * removes an entry and closes its tunnel and proxy.
 */
package com.drarano.mydlink.controller;

import com.drarano.mydlink.TunnelWorker.TunnelServcType;
import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.proxy.ProxyServer;
import com.drarano.mydlink.tunnel.Tunnel;
import com.drarano.mydlink.util.RelayPort;
import com.drarano.mydlink.util.SystemConfig;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Relay sessions keyed by bid. Each session is a Tunnel (the relay's control connection) and a
 * ProxyServer that maps device ports to loopback ports through it.
 */
public class TsaController {
	private final ConcurrentHashMap<String, ProxyServer> proxies = new ConcurrentHashMap<String, ProxyServer>();
	/**
	 * Volatile so that a connect on another thread sees what tsa_input wrote; of the RelayPort,
	 * only the main port is kept.
	 */
	private volatile String relayIp;
	private volatile int relayPort;

	public int tsa_input(String xStuntServerIp1, String xStuntServerIp2, String relayIp, RelayPort relayPort) {
		if (relayIp == null || relayPort == null)
			return -1;
		this.relayIp = relayIp;
		this.relayPort = relayPort.getMainPort();
		return 0;
	}

	/*
	 * 0 when the relay accepted the session and the proxy is ready for mappings.
	 */
	public int tsa_client_connect(SystemConfig cfg, int cap, Device dev) {
		String bid = cfg.getMyBid();
		if (relayIp == null || bid == null)
			return -1;
		// open() must succeed before start(), because the tunnel's watch loop reads the control
		// connection that open() creates.
		Tunnel tunnel = new Tunnel(relayIp, relayPort, bid);
		if (!tunnel.open(cfg.getPeerId()))
			return -1;
		tunnel.start();
		ProxyServer proxy = new ProxyServer(tunnel, dev);
		proxy.startProxy();
		// The proxy is started before it goes into the map, so any lookup by bid finds it already
		// serving.
		proxies.put(bid, proxy);
		return 0;
	}

	public void tsa_stop(String bid) {
		ProxyServer proxy = bid == null ? null : proxies.remove(bid);
		if (proxy != null) {
			proxy.getTunnel().close();
			proxy.closeProxy();
		}
	}

	// Sessions end one by one in tsa_stop; nothing global is left to tear down.
	public void tsa_terminate() {
	}

	/*
	 * "0,<local port of deviceInfo[0]>", or a negative port when no session exists for bid.
	 */
	public String tsa_get_result(String bid, String[] deviceInfo) {
		ProxyServer proxy = bid == null ? null : proxies.get(bid);
		if (proxy == null)
			return "-1,-1";
		// deviceInfo[0] must be a decimal port such as "80"; any other text makes parseInt throw
		// NumberFormatException.
		int dstPort = Integer.parseInt(deviceInfo[0]);
		proxy.addPortMapping(dstPort, true, TunnelServcType.TUNNEL_SERVC_TYPE_HTTP);
		return "0," + proxy.getServicePort(dstPort);
	}

	public void tsa_add_dst_port(String bid, int dstPort, int servcType) {
		ProxyServer proxy = bid == null ? null : proxies.get(bid);
		if (proxy != null)
			proxy.addPortMapping(dstPort, true, servcType);
	}

	public int tsa_get_port_mapping(String bid, int dstPort) {
		ProxyServer proxy = bid == null ? null : proxies.get(bid);
		return proxy == null ? -1 : proxy.getServicePort(dstPort);
	}

	/*
	 * -1 once the relay closed a live session's control connection (Tunnel state 4).
	 */
	public int isTunnelRecvClose(String bid) {
		ProxyServer proxy = bid == null ? null : proxies.get(bid);
		// A session removed by tsa_stop is no longer found, so it reads 0 here rather than -1.
		return proxy != null && proxy.getTunnel().getTunnelState() == 4 ? -1 : 0;
	}
}
