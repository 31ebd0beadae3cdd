package stubs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stands in for a network video recorder (DNR-202L 4 channels, DNR-312L 9, DNR-322L 16) of stubs/devices.txt, on
 * 127.0.0.1:<recorder port>: CGI answers as key=value lines behind Basic auth admin:<device password>, live and
 * playback streams of 128-byte video / 48-byte audio little-endian headers with JPEG frames drawn per channel and
 * tone audio (PCM, G.711u/a, AAC), PTZ positions, manual recording, and recordings from its own schedule.
 */
public class RecorderServer {
	static final int FPS = 4, TICK = 1000 / FPS, RATE = 8000, PAGE = 4;
	static final int PCM = 206, ULAW = 201, ALAW = 202, AAC = 204;
	/** Audio of the first channels per model (202L, 312L, 322L); the other channels have none. */
	static final int[][] AUDIO = { { PCM, ULAW, ALAW, AAC }, { ALAW, AAC }, { AAC, ULAW } };
	static final int[] SPEEDS = { 1, 102, 104, 108, 116, 132 };
	static final ZoneId ZONE = ZoneId.systemDefault();
	private static List<byte[]> _aac;

	final Data.Device _device;
	final int _channels, _kind;
	final int[][] _ptz; // per channel pan, tilt, zoom
	final AtomicInteger _ids = new AtomicInteger();
	final Set<String> _liveIds = ConcurrentHashMap.newKeySet();
	final Map<String, Play> _plays = new ConcurrentHashMap<String, Play>();
	volatile boolean _record;

	/** One playback id: its chosen channel and range, and where the stream stands. */
	static class Play {
		int ch, speed = 1, gen;
		long start, end, pos; // epoch ms
		boolean paused, jumped;
	}

	public RecorderServer(Data.Device device) {
		_device = device;
		_kind = device.model.contains("DNR-322L") ? 2 : device.model.contains("DNR-312L") ? 1 : 0;
		_channels = new int[] { 4, 9, 16 }[_kind];
		_ptz = new int[_channels][3];
		for (int[] p : _ptz) {
			p[2] = 1;
		}
	}

	/** Starts one recorder per online device of the data file. */
	public static List<RecorderServer> startAll() {
		System.setProperty("java.awt.headless", "true");
		daemon("recorder-aac", RecorderServer::aac);
		List<RecorderServer> all = new ArrayList<RecorderServer>();
		for (Data.Device d : Data.get().devices) {
			if (d.online) {
				RecorderServer r = new RecorderServer(d);
				r.start();
				all.add(r);
			}
		}
		return all;
	}

	public void start() {
		ServerSocket server;
		try {
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), _device.recorderPort));
		} catch (IOException e) {
			throw new RuntimeException("recorder stand-in: cannot listen on " + _device.recorderPort, e);
		}
		daemon("recorder-" + _device.number, () -> {
			while (true) {
				try {
					Socket s = server.accept();
					daemon("recorder-" + _device.number + "-conn", () -> serve(s));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	// ---- requests

	void serve(Socket s) {
		try (Socket sock = s) {
			sock.setSoTimeout(15000);
			InputStream in = sock.getInputStream();
			OutputStream out = sock.getOutputStream();
			String line;
			do { // a stray CRLF may come before the request line
				line = readLine(in);
			} while (line != null && line.isEmpty());
			if (line == null) {
				return;
			}
			String auth = null;
			for (String h; (h = readLine(in)) != null && !h.isEmpty();) {
				if (h.toLowerCase().startsWith("authorization:")) {
					auth = h.substring(14).trim();
				}
			}
			String[] req = line.split(" ");
			String target = req.length > 1 ? req[1] : "/";
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			Map<String, String> args = new HashMap<String, String>();
			if (q >= 0) {
				for (String kv : target.substring(q + 1).split("&")) {
					int e = kv.indexOf('=');
					args.put(e < 0 ? kv : kv.substring(0, e), e < 0 ? "" : kv.substring(e + 1));
				}
			}
			if (path.equals("/common/info.cgi")) {
				reply(out, 200, lines("macaddr=" + _device.mac.replaceAll("(..)(?!$)", "$1:"), "model=" + _device.model,
						"mydlinkno=" + _device.number));
				return;
			}
			String expected = "Basic " + Base64.getEncoder().encodeToString(
					("admin:" + _device.password).getBytes(StandardCharsets.UTF_8));
			if (!expected.equals(auth)) {
				reply(out, 401, null);
				return;
			}
			sock.setSoTimeout(0);
			if (path.equals("/live/mav/nvrprofilestream")) {
				liveStream(sock, args);
			} else if (path.equals("/play/mav/nvrprofilestream")) {
				playStream(sock, args);
			} else {
				String body = cgi(path.replaceFirst("^/", ""), args);
				reply(out, body == null ? 404 : 200, body);
			}
		} catch (IOException e) {
			// the viewer went away
		}
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) != -1;) {
			if (c == '\n') {
				return b.toString();
			}
			if (c != '\r') {
				b.append((char) c);
			}
		}
		return b.length() > 0 ? b.toString() : null;
	}

	static String lines(String... lines) {
		return String.join("\r\n", lines) + "\r\n";
	}

	static void reply(OutputStream out, int code, String body) throws IOException {
		String reason = code == 200 ? "OK" : code == 401 ? "Unauthorized" : "Not Found";
		byte[] b = (body == null ? reason + "\r\n" : body).getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: text/plain\r\nContent-Length: " + b.length
				+ (code == 401 ? "\r\nWWW-Authenticate: Basic realm=\"recorder\"" : "") + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(b);
		out.flush();
	}

	static int num(String s, int otherwise) {
		try {
			return Integer.parseInt(s.replaceAll("[^0-9-]", ""));
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	/** The answer to a CGI, or null for 404. */
	String cgi(String path, Map<String, String> a) {
		int ch = num(a.get("avdevid"), -1);
		boolean channel = ch >= 0 && ch < _channels;
		Play play = a.get("id") == null ? null : _plays.get(a.get("id"));
		switch (path) {
		case "config/login":
			return lines("login=1");
		case "live/getid":
			String live = a.get("id") != null && _liveIds.contains(a.get("id")) ? a.get("id") : "" + _ids.incrementAndGet();
			_liveIds.add(live);
			return lines("id=" + live);
		case "play/getid":
			String id = "" + _ids.incrementAndGet();
			_plays.put(id, new Play());
			return lines("id=" + id);
		case "config/manrecord":
			if ("1".equals(a.get("record")) || "0".equals(a.get("record"))) {
				_record = a.get("record").equals("1");
			}
			return lines("record=" + (_record ? 1 : 0));
		case "config/ptzinfo":
			if (!channel) {
				return null;
			}
			int kind = ch % 4; // 0: pan/tilt/zoom one-shot, 1: pan/tilt/zoom continuous, 2: none, 3: zoom only
			return lines("avdevid=" + ch, "focus=0", "preset=0", "patrol=0", "home=" + (kind < 2 ? 1 : 0), "autopan=0",
					"zoom=" + (kind == 2 ? 0 : 1), "directionways=" + (kind < 2 ? 8 : 0), "oneshotdiretion=" + (kind == 1 ? 0 : 1),
					"continuousdiretion=" + (kind == 1 ? 1 : 0), "movespeed=" + (kind == 2 ? "0,0" : "1,9"), "position=" + position(ch));
		case "config/ptzdirection":
		case "config/ptzhome":
			if (!channel) {
				return null;
			}
			move(ch, path.endsWith("home") ? -1 : num(a.get("direction"), 0), num(a.get("speed"), 1));
			return lines("status=1", "position=" + position(ch));
		case "config/avdevaudencsets":
			return channel ? lines("avdevid=" + ch, "enctype=" + audio(ch), "samplerate=" + RATE) : null;
		case "play/recdatelist":
			if (play == null) {
				return null;
			}
			List<String> days = new ArrayList<String>();
			int year = num(a.get("recyear"), 0), month = num(a.get("recmonth"), 0);
			if (month >= 1 && month <= 12) {
				for (int d = 1; d <= LocalDate.of(year, month, 1).lengthOfMonth(); d++) {
					if (recorded(LocalDate.of(year, month, d))) {
						days.add(days.size() + "=" + year + "," + month + "," + d);
					}
				}
			}
			days.add(0, "total=" + days.size());
			return lines(days.toArray(new String[0]));
		case "play/rectimelist":
			if (play == null || !channel) {
				return null;
			}
			LocalDate day;
			try {
				day = LocalDate.of(num(a.get("recyear"), 0), num(a.get("recmonth"), 0), num(a.get("recday"), 0));
			} catch (RuntimeException e) {
				return null;
			}
			List<int[]> periods = periods(day, ch);
			int start = Math.max(0, num(a.get("start"), 0));
			List<String> out = new ArrayList<String>();
			out.add("start=" + start);
			out.add("total=" + periods.size());
			for (int n = start; n < periods.size() && n < start + PAGE; n++) {
				out.add("rectime" + n + "=" + stamp(day, periods.get(n)[0]) + ";" + stamp(day, periods.get(n)[1]));
			}
			return lines(out.toArray(new String[0]));
		}
		if (play == null) {
			return null;
		}
		synchronized (play) {
			switch (path) {
			case "play/searchdata":
				String map = a.getOrDefault("avdevids", "");
				play.ch = map.replace(",", "").indexOf('1');
				play.start = time(a.get("recstarttime"));
				play.end = time(a.get("recendtime"));
				return play.ch < 0 || play.start < 0 || play.end <= play.start ? null : lines("status=1");
			case "play/oppause":
			case "play/opplay":
				play.paused = path.endsWith("pause");
				play.speed = 1;
				return lines("status=1");
			case "play/speed":
				for (int code : SPEEDS) {
					if (code == num(a.get("speed"), 0)) {
						play.speed = code;
					}
				}
				return lines("speed=" + play.speed);
			case "play/timeslider":
				if (play.end == 0) {
					return null;
				}
				play.pos = Math.max(play.start, Math.min(play.end - 1000, play.start + num(a.get("jumptime"), 0) * 1000L));
				play.jumped = true;
				return lines("starttime=" + (_kind == 0 ? "1" : stamp(play.pos)));
			}
		}
		return null;
	}

	// ---- PTZ and audio abilities

	String position(int ch) {
		synchronized (_ptz) {
			return _ptz[ch][0] + "," + _ptz[ch][1] + "," + _ptz[ch][2];
		}
	}

	/** Direction 1 up .. 8 up-left clockwise, 9 zoom in, 10 zoom out, 0/11 stop, -1 home. */
	void move(int ch, int direction, int speed) {
		int kind = ch % 4, step = Math.max(1, speed);
		int[] p = _ptz[ch];
		synchronized (_ptz) {
			if (direction == -1 && kind < 2) {
				p[0] = p[1] = 0;
			} else if (direction >= 1 && direction <= 8 && kind < 2) {
				int[] dx = { 0, 1, 1, 1, 0, -1, -1, -1 }, dy = { 1, 1, 0, -1, -1, -1, 0, 1 };
				p[0] = Math.max(-180, Math.min(180, p[0] + dx[direction - 1] * step));
				p[1] = Math.max(-90, Math.min(90, p[1] + dy[direction - 1] * step));
			} else if ((direction == 9 || direction == 10) && kind != 2) {
				p[2] = Math.max(1, Math.min(10, p[2] + (direction == 9 ? 1 : -1)));
			}
		}
	}

	/** Coding type of the channel's audio, 0 for none. */
	int audio(int ch) {
		return ch < AUDIO[_kind].length ? AUDIO[_kind][ch] : 0;
	}

	// ---- schedule: days with (day + month) % 4 != 0; on them these periods (seconds of the day, both inclusive)

	static boolean recorded(LocalDate d) {
		return (d.getDayOfMonth() + d.getMonthValue()) % 4 != 0;
	}

	static List<int[]> periods(LocalDate d, int ch) {
		List<int[]> p = new ArrayList<int[]>();
		if (recorded(d)) {
			int h = 10 + d.getDayOfMonth() % 4;
			p.add(new int[] { 0, 5399 }); // 00:00:00-01:29:59
			if (d.getDayOfMonth() % 2 == 1) {
				p.add(new int[] { 3 * 3600, 4 * 3600 - 1 });
			}
			p.add(new int[] { 7 * 3600 + ch % 6 * 300, 9 * 3600 + 45 * 60 - 1 });
			p.add(new int[] { h * 3600 + 900, h * 3600 + 2699 }); // hh:15:00-hh:44:59
			p.add(new int[] { 15 * 3600, 15 * 3600 + 599 });
			p.add(new int[] { 18 * 3600 + 1800, 24 * 3600 - 1 });
		}
		return p;
	}

	/** t if it is recorded on ch, else the next recorded moment before end, else -1. */
	static long recordedFrom(int ch, long t, long end) {
		for (LocalDate d = day(t); !d.isAfter(day(end)); d = d.plusDays(1)) {
			long midnight = d.atStartOfDay(ZONE).toInstant().toEpochMilli();
			for (int[] p : periods(d, ch)) {
				long from = midnight + p[0] * 1000L, to = midnight + (p[1] + 1) * 1000L;
				if (t < to && from < end) {
					return Math.max(t, from);
				}
			}
		}
		return -1;
	}

	static LocalDate day(long ms) {
		return Instant.ofEpochMilli(ms).atZone(ZONE).toLocalDate();
	}

	static String stamp(LocalDate d, int sec) {
		return String.format("%d,%02d,%02d,%02d,%02d,%02d", d.getYear(), d.getMonthValue(), d.getDayOfMonth(), sec / 3600,
				sec / 60 % 60, sec % 60);
	}

	static String stamp(long ms) {
		LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZONE);
		return stamp(t.toLocalDate(), t.toLocalTime().toSecondOfDay());
	}

	/** "Y,M,D,h,m,s" to epoch ms, -1 if malformed. */
	static long time(String s) {
		try {
			String[] f = s.split(",");
			return LocalDateTime.of(num(f[0], 0), num(f[1], 0), num(f[2], 0), num(f[3], 0), num(f[4], 0), num(f[5], 0))
					.atZone(ZONE).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			return -1;
		}
	}

	// ---- streams. The viewer reads through a 4 KiB receive buffer, which on loopback carries only some 50 KB/s:
	// a small send buffer makes the writes wait for it, so each stream goes at its pace, least recently sent
	// channel first, with pictures drawn when sent and audio made up to the real time.

	/** Frame writer of one stream: picture size (profile 1: 160x120, else 320x240), sequence, audio positions. */
	class Stream {
		final OutputStream out;
		final int w, h;
		final long t0 = System.currentTimeMillis();
		final long[] sent = new long[_channels], samples = new long[_channels];
		final String[] keys = new String[_channels];
		final byte[][] jpegs = new byte[_channels][];
		int seq;

		Stream(Socket s, String profile) throws IOException {
			s.setTcpNoDelay(true);
			s.setSendBufferSize(8192);
			out = new BufferedOutputStream(s.getOutputStream(), 1 << 16);
			w = "1".equals(profile) ? 160 : 320;
			h = w * 3 / 4;
			out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: keep-alive\r\n\r\n"
					.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}

		/** The channels switched on whose next picture is due, least recently sent first. */
		List<Integer> due(boolean[] on, long now) {
			List<Integer> due = new ArrayList<Integer>();
			for (int ch = 0; ch < _channels; ch++) {
				if (on[ch] && now - sent[ch] >= TICK / 2) {
					due.add(ch);
				}
			}
			due.sort((a, b) -> Long.compare(sent[a], sent[b]));
			return due;
		}

		void video(int ch, long ms, int speed, String label) throws IOException {
			String key = (ms / 1000) + label + position(ch);
			if (!key.equals(keys[ch])) {
				keys[ch] = key;
				jpegs[ch] = picture(ch, ms, label, w, h);
			}
			LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZONE);
			ByteBuffer b = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
			b.putInt(0xF3010000).putInt(128).putInt(jpegs[ch].length).putInt(seq++).putInt(0);
			b.putInt((int) (ms / 1000)).putInt((int) (ms % 1000 * 1000));
			b.putShort((short) t.getYear()).putShort((short) t.getMonthValue()).putShort((short) t.getDayOfMonth());
			b.putShort((short) t.getHour()).putShort((short) t.getMinute()).putShort((short) t.getSecond());
			b.putInt(0).put(("CH" + (ch + 1)).getBytes(StandardCharsets.UTF_8));
			b.position(108);
			b.putInt(106).putShort((short) (1 << ch)).putShort((short) w).putShort((short) h).putInt(speed).putShort((short) 0);
			out.write(b.array());
			out.write(jpegs[ch]);
			sent[ch] = System.currentTimeMillis();
		}

		/** The channel's tone in its coding type, from where it stopped up to now (at most 1 s of it). */
		void audio(int ch, long ms) throws IOException {
			int type = RecorderServer.this.audio(ch);
			long due = (System.currentTimeMillis() - t0) * RATE / 1000, first = Math.max(samples[ch], due - RATE);
			byte[] data;
			if (type == AAC) {
				List<byte[]> frames = aac();
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				long k = (first + 1023) / 1024;
				for (; (k + 1) * 1024 <= due && !frames.isEmpty() && b.size() < 16 * 1024; k++) {
					b.write(frames.get((int) (k % frames.size())));
				}
				samples[ch] = k * 1024;
				data = b.toByteArray();
			} else {
				int n = (int) (due - first);
				samples[ch] = due;
				data = new byte[type == PCM ? 2 * n : n];
				for (int i = 0; i < n; i++) {
					int v = (int) (6000 * Math.sin(2 * Math.PI * (300 + 100 * ch) * (first + i) / RATE));
					if (type == PCM) {
						data[2 * i] = (byte) v;
						data[2 * i + 1] = (byte) (v >> 8);
					} else {
						data[i] = (byte) (type == ULAW ? ulaw(v) : alaw(v));
					}
				}
			}
			if (type == 0 || data.length == 0) {
				return;
			}
			ByteBuffer b = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
			b.putInt(0xF9010000).putInt(48).putInt(data.length).putInt(seq++).putInt(0);
			b.putInt((int) (ms / 1000)).putInt((int) (ms % 1000 * 1000)).putInt(type);
			b.putShort((short) (1 << ch)).putShort((short) 1).putInt(RATE).putInt(16);
			out.write(b.array());
			out.write(data);
		}
	}

	void liveStream(Socket s, Map<String, String> a) throws IOException {
		if (!_liveIds.contains(a.get("id"))) {
			reply(s.getOutputStream(), 404, null);
			return;
		}
		String[] flags = a.getOrDefault("avdevid", "").split(",");
		boolean[] on = new boolean[_channels];
		for (int ch = 0; ch < _channels; ch++) {
			on[ch] = ch < flags.length && flags[ch].equals("1");
		}
		Stream st = new Stream(s, a.get("profile"));
		while (true) {
			long began = System.currentTimeMillis();
			for (int ch = 0; ch < _channels; ch++) {
				if (on[ch]) {
					st.audio(ch, began);
				}
			}
			for (int ch : st.due(on, began)) {
				st.video(ch, System.currentTimeMillis(), 1, "LIVE");
			}
			st.out.flush();
			pause(TICK - (System.currentTimeMillis() - began));
		}
	}

	void playStream(Socket s, Map<String, String> a) throws IOException {
		Play play = _plays.get(a.get("id"));
		if (play == null || play.end == 0) {
			reply(s.getOutputStream(), 404, null);
			return;
		}
		int gen;
		synchronized (play) {
			int ch = a.getOrDefault("avdevid", "").replace(",", "").indexOf('1');
			play.ch = ch >= 0 && ch < _channels ? ch : play.ch;
			play.pos = play.start;
			play.paused = false;
			play.speed = 1;
			gen = ++play.gen;
		}
		Stream st = new Stream(s, a.get("profile"));
		for (long last = System.currentTimeMillis();;) {
			long now = System.currentTimeMillis(), pos;
			int ch, speed;
			boolean picture, sound;
			synchronized (play) {
				if (play.gen != gen) {
					break; // a newer stream of this id took over
				}
				if (!play.paused) {
					play.pos += (now - last) * (play.speed == 1 ? 1 : play.speed - 100);
				}
				play.pos = recordedFrom(play.ch, play.pos, play.end);
				if (play.pos < 0 || play.pos >= play.end) {
					break; // end of the range
				}
				pos = play.pos;
				ch = play.ch;
				speed = play.speed;
				picture = play.jumped || now - st.sent[ch] >= (play.paused ? 1000 : TICK / 2);
				sound = !play.paused && speed == 1;
				play.jumped = false;
			}
			last = now;
			if (sound) {
				st.audio(ch, pos);
			} else {
				st.samples[ch] = (now - st.t0) * RATE / 1000;
			}
			if (picture) {
				st.video(ch, pos, speed, speed == 1 ? "PLAYBACK" : "PLAYBACK x" + (speed - 100));
			}
			st.out.flush();
			pause(TICK - (System.currentTimeMillis() - now));
		}
		InputStream in = s.getInputStream();
		in.skip(in.available()); // the stray CRLF, so that the close is a clean end
		s.shutdownOutput();
	}

	static void pause(long ms) {
		try {
			Thread.sleep(Math.max(1, ms));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---- pictures and sound

	/** The channel's picture, drawn on 320x240 and scaled to w x h. */
	byte[] picture(int ch, long ms, String label, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.scale(w / 320.0, h / 240.0);
		g.setColor(Color.getHSBColor(ch / (float) _channels, 0.6f, 0.45f));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
		g.drawString("CH " + (ch + 1), 12, 52);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
		LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZONE);
		g.drawString(String.format("%tF %<tT", t), 12, 80);
		g.drawString(_device.model + "  " + label, 12, 206);
		if (ch % 4 != 2) {
			int[] p;
			synchronized (_ptz) {
				p = _ptz[ch].clone();
			}
			g.drawString("P " + p[0] + "  T " + p[1] + "  Z " + p[2], 12, 230);
			int x = 160 + p[0] * 150 / 180, y = 120 - p[1] * 110 / 90, r = 4 + 3 * p[2];
			g.setStroke(new BasicStroke(2));
			g.drawOval(x - r, y - r, 2 * r, 2 * r);
			g.drawLine(x - r - 6, y, x + r + 6, y);
			g.drawLine(x, y - r - 6, x, y + r + 6);
		}
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", b);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return b.toByteArray();
	}

	/** G.711 u-law of a 16-bit sample. */
	static int ulaw(int v) {
		int mask = 0xFF;
		v >>= 2;
		if (v < 0) {
			v = -v;
			mask = 0x7F;
		}
		v = Math.min(v, 8159) + 0x21;
		int seg = 0;
		while (seg < 8 && v > (0x40 << seg) - 1) {
			seg++;
		}
		return seg >= 8 ? 0x7F ^ mask : ((seg << 4) | ((v >> (seg + 1)) & 0xF)) ^ mask;
	}

	/** G.711 A-law of a 16-bit sample. */
	static int alaw(int v) {
		int mask = 0xD5;
		v >>= 3;
		if (v < 0) {
			v = -v - 1;
			mask = 0x55;
		}
		int seg = 0;
		while (seg < 8 && v > (0x20 << seg) - 1) {
			seg++;
		}
		return seg >= 8 ? 0x7F ^ mask : ((seg << 4) | ((v >> (seg < 2 ? 1 : seg)) & 0xF)) ^ mask;
	}

	/** ADTS frames of a 4 s 440 Hz tone at 8 kHz, made once by ffmpeg (empty if it fails). */
	static synchronized List<byte[]> aac() {
		if (_aac == null) {
			_aac = new ArrayList<byte[]>();
			try {
				Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
						"sine=frequency=440:sample_rate=" + RATE + ":duration=4", "-ac", "1", "-c:a", "aac", "-b:a", "24k", "-f",
						"adts", "-").redirectError(ProcessBuilder.Redirect.INHERIT).start();
				byte[] b = p.getInputStream().readAllBytes();
				p.waitFor();
				for (int i = 0; i + 7 <= b.length && (b[i] & 0xFF) == 0xFF && (b[i + 1] & 0xF0) == 0xF0;) {
					int len = (b[i + 3] & 3) << 11 | (b[i + 4] & 0xFF) << 3 | (b[i + 5] & 0xFF) >> 5;
					if (len < 7 || i + len > b.length) {
						break;
					}
					_aac.add(java.util.Arrays.copyOfRange(b, i, i + len));
					i += len;
				}
			} catch (IOException | InterruptedException e) {
				System.err.println("recorder stand-in: no AAC (" + e + ")");
			}
		}
		return _aac;
	}
}
