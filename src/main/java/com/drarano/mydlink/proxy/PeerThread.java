/*
 * Pipes one local client socket to a relay data connection. init stores the client and the port;
 * run opens the relay through the server's tunnel and copies bytes both ways on two threads. init
 * must come before start. Whichever direction ends first closes both sockets, which unblocks the
 * other copy, and the server then drops this thread by index.
 */
package com.drarano.mydlink.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Carries one accepted local connection through the tunnel's relay to the device's dstPort,
 * both ways, until either side closes.
 */
public class PeerThread extends Thread {
	private final int index;
	private final ProxyServer server;
	private Socket clientSock;
	private volatile Socket relaySock;
	private int dstPort;
	/**
	 * 0 until init, 1 while serving, and 0 again once stopPeerThread runs.
	 */
	private volatile int status = 0;

	public PeerThread(int index, ProxyServer server, String[] deviceInfo) {
		super("PeerThread-" + index);
		this.index = index;
		this.server = server;
	}

	public void init(Socket clientSock, int dstPort) {
		this.clientSock = clientSock;
		this.dstPort = dstPort;
		this.status = 1;
	}

	public int getStatus() {
		return status;
	}

	public void stopPeerThread() {
		status = 0;
		close(clientSock);
		close(relaySock);
	}

	@Override
	public void run() {
		try {
			relaySock = server.getTunnel().connect(dstPort);
			// A stop during the blocking connect finds relaySock still null; this check then
			// exits, and finally closes the new socket.
			if (status != 1)
				return;
			final InputStream relayIn = relaySock.getInputStream();
			final OutputStream clientOut = clientSock.getOutputStream();
			Thread down = new Thread("PeerThread-" + index + "-down") {
				@Override
				public void run() {
					pipe(relayIn, clientOut);
					stopPeerThread();
				}
			};
			down.start();
			pipe(clientSock.getInputStream(), relaySock.getOutputStream());
		} catch (IOException e) {
		} finally {
			stopPeerThread();
			server.removePeerThread(index);
		}
	}

	private static void pipe(InputStream in, OutputStream out) {
		byte[] buf = new byte[16384];
		try {
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (IOException e) {
		}
	}

	private static void close(Socket sock) {
		try {
			if (sock != null)
				sock.close();
		} catch (IOException e) {
		}
	}
}
