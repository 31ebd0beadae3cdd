package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the relay server, which carries the app's tunnel to a device that only it reaches.
 * TCP on 127.0.0.1:8071, one line per connection, then:
 *   "SESSION <bid> <did>\n" -> "OK\n" and the connection stays open as the session, or "NO\n" for an
 *                               unknown did or a device with relay flag 0 (stubs/devices.txt);
 *   "CONNECT <bid> <port>\n" -> "OK\n" and raw bytes both ways to 127.0.0.1:<port> (the device's own port,
 *                               as the device would open it), or "NO\n" without a live session for bid.
 * stop() closes every connection, so open tunnels see their session end.
 */
public class RelayServer {
	public static final int PORT = 8071;

	private static RelayServer _running;

	private final ServerSocket _server;
	private final Map<String, Socket> _sessions = new ConcurrentHashMap<String, Socket>();
	private final Set<Socket> _sockets = ConcurrentHashMap.newKeySet();

	public static synchronized void start() {
		if (_running == null) {
			try {
				_running = new RelayServer();
			} catch (IOException e) {
				throw new RuntimeException("relay stand-in: cannot listen on " + PORT, e);
			}
		}
	}

	public static synchronized void stop() {
		if (_running != null) {
			_running.close();
			_running = null;
		}
	}

	private RelayServer() throws IOException {
		_server = new ServerSocket();
		_server.setReuseAddress(true);
		_server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
		Thread t = new Thread("RelayServer") {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket sock = _server.accept();
						_sockets.add(sock);
						Thread conn = new Thread("RelayServer-conn") {
							@Override
							public void run() {
								serve(sock);
							}
						};
						conn.setDaemon(true);
						conn.start();
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void close() {
		close(_server);
		for (Socket s : _sockets) {
			close(s);
		}
		_sessions.clear();
	}

	private void serve(Socket sock) {
		Socket device = null;
		try {
			String line = readLine(sock.getInputStream());
			String[] req = line == null ? new String[0] : line.split(" ");
			OutputStream out = sock.getOutputStream();
			if (req.length == 3 && req[0].equals("SESSION")) {
				Data.Device d = device(req[2]);
				if (d == null || !d.relay) {
					out.write("NO\n".getBytes(StandardCharsets.US_ASCII));
					return;
				}
				_sessions.put(req[1], sock);
				out.write("OK\n".getBytes(StandardCharsets.US_ASCII));
				// The session lasts as long as this connection
				while (sock.getInputStream().read() != -1) {
				}
				_sessions.remove(req[1], sock);
			} else if (req.length == 3 && req[0].equals("CONNECT") && _sessions.containsKey(req[1])) {
				device = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(req[2]));
				_sockets.add(device);
				out.write("OK\n".getBytes(StandardCharsets.US_ASCII));
				final Socket from = device;
				Thread up = new Thread("RelayServer-pipe") {
					@Override
					public void run() {
						pipe(sock, from);
					}
				};
				up.setDaemon(true);
				up.start();
				pipe(device, sock);
			} else {
				out.write("NO\n".getBytes(StandardCharsets.US_ASCII));
			}
		} catch (Exception e) {
			// refused or closed
		} finally {
			close(sock);
			close(device);
		}
	}

	private static Data.Device device(String did) {
		try {
			return Data.get().device(Integer.parseInt(did));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// Copies until either side ends, then closes both
	private void pipe(Socket from, Socket to) {
		byte[] buf = new byte[16384];
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (IOException e) {
		} finally {
			close(from);
			close(to);
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c == -1) {
				return null;
			}
			line.write(c);
		}
		return line.toString("US-ASCII").trim();
	}

	private void close(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
		}
		if (c instanceof Socket) {
			_sockets.remove(c);
		}
	}
}
