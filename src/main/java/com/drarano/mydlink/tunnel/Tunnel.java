/*
 * Speaks a line-based relay protocol over TCP. open() makes the long-lived control socket and
 * marks the tunnel open, start() runs a thread that waits for that socket to end, and connect(int)
 * opens independent data sockets. Any thread may call close(); state is volatile, so
 * getTunnelState readers see 4 at once.
 */
package com.drarano.mydlink.tunnel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One relay session. The control connection sends "SESSION <bid> <did>\n" and gets "OK\n" or
 * "NO\n"; it stays open while the session lives. Each data connection sends
 * "CONNECT <bid> <dstPort>\n", gets "OK\n" and then carries raw bytes to the device's port.
 */
public class Tunnel extends Thread {
	private static final int STATE_OPEN = 1;
	private static final int STATE_CLOSED = 4;

	private static final int TIMEOUT = 5000;

	private final String relayIp;
	private final int relayPort;
	private final String bid;
	private Socket control;
	/**
	 * Starts closed; only a successful open() moves it to 1.
	 */
	private volatile int state = STATE_CLOSED;

	public Tunnel(String relayIp, int relayPort, String bid) {
		super("Tunnel");
		this.relayIp = relayIp;
		this.relayPort = relayPort;
		this.bid = bid;
	}

	// ProxyServer stops serving on state 2 or 4
	public int getTunnelState() {
		return state;
	}

	/*
	 * Opens the control connection; true when the relay accepts the session. The thread then
	 * watches it (start()).
	 */
	public boolean open(String did) {
		try {
			control = connect("SESSION " + bid + " " + did);
			state = STATE_OPEN;
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/*
	 * A data connection through the relay to the device's dstPort.
	 */
	public Socket connect(int dstPort) throws IOException {
		return connect("CONNECT " + bid + " " + dstPort);
	}

	private Socket connect(String request) throws IOException {
		Socket sock = new Socket();
		try {
			sock.connect(new InetSocketAddress(relayIp, relayPort), TIMEOUT);
			// The 5-second read timeout guards only the handshake; setting it to 0 afterwards lets
			// data sit idle without timing out.
			sock.setSoTimeout(TIMEOUT);
			sock.getOutputStream().write((request + "\n").getBytes("US-ASCII"));
			// End of stream makes readLine return null, which fails the OK check just like a
			// refusal.
			if (!"OK".equals(readLine(sock.getInputStream())))
				throw new IOException("relay refused: " + request);
			sock.setSoTimeout(0);
			return sock;
		} catch (IOException e) {
			sock.close();
			throw e;
		}
	}

	// Byte by byte, so nothing after the line is consumed
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c == -1)
				return null;
			line.write(c);
		}
		// trim() also drops a trailing carriage return, so "OK\r\n" is accepted.
		return line.toString("US-ASCII").trim();
	}

	/*
	 * The relay keeps the control connection open while the session lives; its end closes the
	 * tunnel.
	 */
	@Override
	public void run() {
		try {
			// Bytes from the relay are discarded; only end of stream or an error, including the
			// one close() causes, ends the wait.
			while (control.getInputStream().read() != -1)
				;
		} catch (IOException e) {
		}
		close();
	}

	public void close() {
		state = STATE_CLOSED;
		try {
			if (control != null)
				control.close();
		} catch (IOException e) {
		}
	}
}
