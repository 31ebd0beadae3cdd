package com.drarano.mydlink.proxy;

import com.drarano.mydlink.TunnelWorker.TunnelServcType;
import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.tunnel.Tunnel;
import com.drarano.mydlink.util.Common;
import com.drarano.mydlink.util.Logers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ProxyServer extends Thread {
	/**
	 * Most recently opened server channel; each startService call overwrites it, so
	 * getServerAddress reports the last bound channel.
	 */
	ServerSocketChannel srvSock;
	private static final int STATE_FREE = 0;
	private static final int STATE_USED = 1;
	private int state;
	/**
	 * Index last handed to a PeerThread; it keeps growing instead of wrapping, and only its value
	 * mod 30 picks a slot.
	 */
	private int currSeq = 1;
	/**
	 * Bitmask of the 30 peer slots: bit n set means slot n is held by a PeerThread in
	 * peerThreadMap.
	 */
	private int peerMap = 0;
	private boolean isRunning = true;
	private Tunnel tunnel;
	private ConcurrentHashMap<Integer, PeerThread> peerThreadMap = null;
	private ArrayList<ChannelInfo> channelInfo = null;
	private Selector selector = null;
	private Device mDevice;

	private String[] deviceInfo;

	public ProxyServer(Tunnel _tunnel, Device device) {
		super("ProxyServer");
		this.tunnel = _tunnel;
		this.mDevice = device;
		// deviceInfo[0] must parse as a port number; the default channel built from it is added
		// disabled, so nothing is bound yet.
		this.deviceInfo = device.getDeviceInfo();
		this.peerThreadMap = new ConcurrentHashMap<Integer, PeerThread>(
				30);
		this.channelInfo = new ArrayList<ChannelInfo>();
		// Opened here, so a mapping enabled before run() starts registers with it
		try {
			this.selector = Selector.open();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// Create the first default channel for the device's first port
		addPortMapping(Integer.parseInt(this.deviceInfo[0]));
	}

	/*
	 * Return the server address structure
	 */
	public InetSocketAddress getServerAddress() {
		// Null until startService has opened at least one channel.
		return srvSock == null ? null : (InetSocketAddress) srvSock.socket()
				.getLocalSocketAddress();
	}

	/*
	 * Return the state of this ProxyServer if it is free
	 */
	public boolean isFree() {
		return this.state == STATE_FREE;
	}

	/*
	 * Return the tunnel instance
	 */
	public Tunnel getTunnel() {
		return this.tunnel;
	}

	/**
	 * Thread.start may run only once, so an instance cannot be started again after closeProxy.
	 */
	public int startProxy() {
		isRunning = true;
		this.state = STATE_USED;
		this.start();
		return 0;
	}

	public int closeProxy() {
		Logers.d("closeProxy is called");
		// Clearing the flag ends run's loop after its current select, which times out within 100
		// ms.
		isRunning = false;
		this.state = STATE_FREE;
		// Stop the issued peer thread first
		for (int i = 0; i < 30; i++) {
			PeerThread peer = peerThreadMap.get(i);
			// Only peers reporting status 1 are stopped; the map is cleared either way.
			if (peer != null && peer.getStatus() == 1) {
				peer.stopPeerThread();
			}
		}
		peerThreadMap.clear();
		synchronized (channelInfo) {
			// Close the used channel's local socket
			while (channelInfo.size() > 0) {
				ChannelInfo ch = channelInfo.remove(0);
				if (ch == null)
					continue;
				// Sockets still queued here never reached a peer thread, so they are closed
				// directly.
				Iterator<Socket> it = ch.clientSocks.iterator();
				if (ch.serverSocket != null) {
					try {
						ch.serverSocket.close();
						Logers.d("Close the local bind socket and listen port is "
								+ ch.localPort);
					} catch (Exception ex) {
						Logers.d("Close the local bind socket failed");
						ex.printStackTrace();
					}
				}
				while (it.hasNext()) {
					Socket sock = it.next();
					try {
						sock.close();
					} catch (Exception ex) {
					}
				}
			}

		}

		return 0;
	}

	/*
	 * Allocate peer thread to this server if there is
	 */
	private synchronized PeerThread allocPeerThread(String[] deviceInfo) {
		boolean flag = false;
		int seq = 0;
		PeerThread ret = null;
		// Scans each of the 30 slots once, starting just after the last index. Example: currSeq 31
		// gives startOff 32, checking slots 2, 3, ... 29, 0, 1; if slot 2 is free, currSeq becomes
		// 32 and the peer gets index 32, stored under key 2.
		int startOff = currSeq + 1;
		for (int i = startOff; i < startOff + 30; i++) {
			seq = i % 30;
			if ((peerMap & (1 << seq)) == 0) {
				currSeq = i;
				flag = true;
				break;
			}
		}
		// When every bit is set this returns null and run leaves the socket queued for a later
		// pass.
		if (flag) {
			ret = new PeerThread(currSeq, this, deviceInfo);
			peerThreadMap.put(seq, ret);
			peerMap |= (1 << seq);
		}
		System.out.println("[peerthread] alloc " + flag + " map "
				+ Integer.toBinaryString(peerMap));
		return ret;
	}

	/*
	 * Remove this peer thread from the thread map so that its slot can be
	 * used for a client next time
	 */
	public synchronized void removePeerThread(int index) {
		// The index passed in is the unwrapped currSeq value, so mod 30 recovers the slot
		// allocPeerThread marked.
		int seq = index % 30;
		peerThreadMap.remove(seq);
		peerMap &= ~(1 << seq);
	}

	/*
	 * Return the proxy server's listen port and the dstport used by proxy
	 * server is port 80
	 */
	public int getServicePort() {
		return getServicePort(80);
	}

	/*
	 * Return the proxy server's listen port
	 */
	public int getServicePort(int dstPort) {
		int ret = 0;
		synchronized (channelInfo) {
			// Returns 0 when no channel has this dstPort or it is not bound yet, since localPort
			// stays 0 until startService succeeds.
			for (int i = channelInfo.size() - 1; i >= 0; i--) {
				ChannelInfo ch = channelInfo.get(i);
				if (ch != null && ch.dstPort == dstPort) {
					ret = ch.localPort;
					break;
				}
			}
		}
		return ret;
	}

	public void addPortMapping(int dstPort) {
		Logers.d("Add the port mapping destination port is " + dstPort);
		addPortMapping(dstPort, false, TunnelServcType.TUNNEL_SERVC_TYPE_HTTP);// The default is to disable the
											// port
	}

	public void addPortMapping(int dstPort, boolean enabled, int type) {
		boolean found = false;
		synchronized (this.channelInfo) {
			// dstPort acts as a unique key: an existing channel is only started, never duplicated,
			// and a call with enabled false never stops one.
			for (int i = 0; i < channelInfo.size(); i++) {
				ChannelInfo info = channelInfo.get(i);
				if (info != null && info.dstPort == dstPort) {
					// Found the specific channel and then start it if it was
					// disabled and is now requested to be enabled
					found = true;
					if (info.isEnabled == false && enabled) {
						startService(type, info);
					}
					Logers.d("Found the specified channel and destination port is "
							+ dstPort);
					break;
				}
			}

			Logers.d("Add port mapping and found is " + found);
			if (found == false) {
				ChannelInfo info = new ChannelInfo();
				info.dstPort = dstPort;
				Logers.d("Not found the specified channel so add it and enbale is "
						+ enabled);
				channelInfo.add(info);
				if (enabled == true) // When no found, also check the active
										// state
				{
					startService(type, info);
				}
			}
		}
	}

	private int getBindPort(int type) {
		// Device-based types use the device port plus 50000 when that stays below 65000, else
		// 50000. Example: 80 gives 50080, while 15000 gives 65000, not below the limit, so 50000.
		// Unknown types yield 0.
		int bindPort = 0;
		switch (type) {
		case TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT:
		case TunnelServcType.TUNNEL_SERVC_TYPE_HTTP:
			bindPort = Integer.parseInt(mDevice.getDeviceInfo()[0]);
			if (bindPort + 50000 < 65000)
				bindPort = bindPort + 50000;
			else
				bindPort = 50000;

			break;
		case TunnelServcType.TUNNEL_SERVC_TYPE_HTTPS:
			bindPort = Integer.parseInt(mDevice.getDeviceInfo()[1]);
			if (bindPort + 50000 < 65000)
				bindPort = bindPort + 50000;
			else
				bindPort = 50000;
			break;
		case TunnelServcType.TUNNEL_SERVC_TYPE_UPVIEW:
			bindPort = 55150;
			break;
		case TunnelServcType.TUNNEL_SERVC_TYPE_UPPLAY:
			bindPort = 55160;
			break;

		case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP:
			bindPort = mDevice.getSharePort()[0];
			if (bindPort + 50000 < 65000)
				bindPort = bindPort + 50000;
			else
				bindPort = 50000;
			break;
		case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS:
			bindPort = mDevice.getSharePort()[1];
			if (bindPort + 50000 < 65000)
				bindPort = bindPort + 50000;
			else
				bindPort = 50000;
			break;
		case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP:
			bindPort = mDevice.getLiveView()[0];

			if (bindPort + 50000 < 65000)
				bindPort = bindPort + 50000;
			else
				bindPort = 50000;
			break;
		case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS:
			bindPort = mDevice.getLiveView()[1];
			if (bindPort + 50000 < 65000)
				bindPort = bindPort + 50000;
			else
				bindPort = 50000;
			break;

		case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_CHECK:
			bindPort = mDevice.getSpc()[0];
			if (bindPort + 50000 < 65000)
				bindPort = bindPort + 50000;
			else
				bindPort = 50000;
			break;

		default:
			break;
		}

		return bindPort;

	}

	private void startService(int type, ChannelInfo ch) {

		try {
			int port = getBindPort(type);
			int index = 0;
			boolean isBind = false;
			// Tries up to 200 binds; from 50080 the attempts are 50080, 50081, 50083, 50086 and so
			// on.
			while (index < 200) {
				srvSock = ServerSocketChannel.open();
				// The offset accumulates over the attempts
				port += index;
				try {
					srvSock.socket().bind(
							new InetSocketAddress("127.0.0.1", port));
					isBind = true;
					break;
				} catch (Exception ex) {
					Logers.d("Bind the destination port to socket failed !!!!!!!! "
							+ port + ex.toString());
					// Each failed attempt closes its channel so only the bound one stays open.
					srvSock.close();
				}
				index++;
			}

			// If every attempt fails the channel stays disabled with localPort 0, so a later
			// enabling call tries again.
			if (isBind) {
				Logers.d("Bind to the 127.0.0.1 " + port);
				srvSock.configureBlocking(false);
				ch.serverSocket = srvSock;
				// Read back from the socket, so localPort is the real bound port even when 0 was
				// requested.
				ch.localPort = srvSock.socket().getLocalPort();
				ch.isEnabled = true;
				// Registration follows configureBlocking(false), which register requires; run sees
				// accept events on its next select.
				srvSock.register(selector, SelectionKey.OP_ACCEPT);
			}
		} catch (Exception ex) {

		}
	}

	@Override
	public void run() {
		try {
			while (isRunning) {
				// Stop running once the tunnel reports state 4 or 2
				if (tunnel.getTunnelState() == 4
						|| tunnel.getTunnelState() == 2) {
					isRunning = false;
				}
				// Holding the lock keeps addPortMapping and closeProxy from changing the list
				// while it is iterated.
				synchronized (channelInfo) {
					Iterator<ChannelInfo> it = channelInfo.iterator();
					while (it.hasNext()) {
						ChannelInfo ch = it.next();
						ArrayList<Socket> list = ch.clientSocks;
						while (list.size() > 0) {
							System.out.println("[peerthread] " + list.size());
							// The slot is taken before the socket is dequeued, so on null the
							// socket stays at the head of the queue.
							PeerThread peer = allocPeerThread(deviceInfo);
							if (peer == null)
								break;
							Socket queueSock = list.remove(0);
							if (queueSock.isClosed() == false) {
								peer.init(queueSock, ch.dstPort);
								Logers.d("init new peer thread and des port is"
										+ ch.dstPort);
								peer.start();
							}
						}
					}
				}

				// If no waiting socket yet wait for the event
				if (selector.select(100) == 0) {
					continue;
				}

				// Walk through the selected keys
				Set<SelectionKey> selectedKeys = selector.selectedKeys();
				Iterator<SelectionKey> i = selectedKeys.iterator();
				while (i.hasNext()) {
					SelectionKey s = i.next();
					// Selected keys must be removed by hand or they are reported again by the next
					// select.
					i.remove();

					if (s.isValid() && s.isAcceptable()) {
						// Get the request socket and add to queue
						synchronized (channelInfo) {
							// Matches the ready server channel to its ChannelInfo so the socket is
							// queued with the right dstPort; it is handed to a peer at the top of
							// the next pass.
							for (int k = 0; k < channelInfo.size(); k++) {
								ChannelInfo info = channelInfo.get(k);
								if (info != null
										&& info.serverSocket == s.channel()) {
									Socket sock = ((ServerSocketChannel) s
											.channel()).accept().socket();
									info.clientSocks.add(sock);
									System.out.println("[peerthread] add socket");
									break;
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Common.LOG_ERROR(this.getClass().getName(), "ProxyServer-Thread", ex);
		} finally {
			try {
				// Closing the selector also deregisters any server channels still registered with
				// it.
				if (selector != null)
					selector.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Per-destination-port record; clientSocks queues accepted sockets waiting for a peer and is
	 * only touched under the channelInfo lock.
	 */
	class ChannelInfo {
		public int localPort = 0;
		public int dstPort = 0;
		public boolean isEnabled = false;
		public ServerSocketChannel serverSocket = null;
		public ArrayList<Socket> clientSocks = new ArrayList<Socket>();
	}
}
