/*
 * Robolectric tests of the channel screens and the live stream clients. UI tests reach their
 * screen through AppDriver, from the launcher via sign-in and a device row. They check what
 * ChannelViews draw, the pixels of channel snapshots, touch gestures and audio output. Client
 * tests run Appro live clients against StandIns or against a ServerSocket that plays the device,
 * and read the statuses collected by a Heard listener. CountingAudioTrack, registered in @Config,
 * counts PCM written as short arrays; the helpers below fake gestures and read private fields
 * reflectively.
 */
package com.drarano.Mydlink_View_NVR;

import static com.drarano.Mydlink_View_NVR.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.drarano.Mydlink_View_NVR.model.Channel;
import com.drarano.Mydlink_View_NVR.model.DNR202L.DNR202L_Connector;
import com.drarano.Mydlink_View_NVR.model.DNR312L.DNR312L_Connector;
import com.drarano.Mydlink_View_NVR.model.DNR322L.DNR322L_Connector;
import com.drarano.Mydlink_View_NVR.model.DeviceConnector;
import com.drarano.Mydlink_View_NVR.model.IStreamSourceListener;
import com.drarano.Mydlink_View_NVR.model.StreamSource;
import com.drarano.Mydlink_View_NVR.model.VideoDecoder;
import com.drarano.Mydlink_View_NVR.sources.Appro202L_LiveClient;
import com.drarano.Mydlink_View_NVR.sources.Appro312L_LiveClient;
import com.drarano.Mydlink_View_NVR.sources.Appro322L_LiveClient;
import com.drarano.Mydlink_View_NVR.sources.ApproClientDefines.ApproMediaPlayStatus;
import com.drarano.Mydlink_View_NVR.view.ChannelView;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

import stubs.StandIns;

// Live view and sound on the channel screen, opened from the launcher through sign-in and the tunnel.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveViewTest.CountingAudioTrack.class)
public class LiveViewTest {

	@Test
	public void eachModelShowsTheChannelsOfThePageInView() {
		UIMainActivity main = openList();
		// Rows 0 to 2 are opened one after another, and each screen is torn down at the end of its
		// pass.
		for (int row = 0; row < 3; row++) {
			ActivityController<UIChannelViewActivity> screen = openDevice(main, row);
			UIDeviceChannelViewPager pager = pager(screen.get());
			// A grid page holds 4 cells in total, whatever the split into rows and columns.
			assertEquals(4, pager.getRowCount() * pager.getColumnCount());
			int pages = pager.getAdapter().getCount();
			// With 3 pages, swipe%pages visits pages 1, 2 and then 0; with one page it stays on 0
			// each time.
			for (int swipe = 1; swipe <= pages; swipe++) { // the pages after the first, then back to it
				swipe(pager, swipe % pages);
				List<Channel> shown = pager.getCurrentChannels();
				waitFor(() -> shown.stream().allMatch(ch -> ch.snapshot() != null));
				int[][] first = new int[shown.size()][];
				for (int i = 0; i < shown.size(); i++) {
					// Each cell draws a 160 x 120 bitmap, and no two shown channels have the same
					// pixels.
					assertTrue(drawn(cell(pager, shown.get(i))).startsWith("Bitmap (160 x 120)"));
					first[i] = pixels(shown.get(i));
					for (int j = 0; j < i; j++)
						assertFalse(Arrays.equals(first[i], first[j]));
				}
				// The first channel's picture must change, showing that its stream still runs
				// after the swipe.
				waitFor(() -> !Arrays.equals(first[0], pixels(shown.get(0))));
				// Only the channels on the current page stay active, unless the device has a
				// single page.
				for (Channel ch : pager.getDevice().getChannels())
					assertTrue(pages == 1 || shown.contains(ch) == (boolean) field(ch, "_isActive"));
			}
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void doubleTapOpensTheChannelAloneAndReturns() {
		ActivityController<UIChannelViewActivity> grid = openDevice(openList(), 0);
		ActivityController<UIChannelViewActivity> single = single(grid, 2);
		UIDeviceChannelViewPager pager = pager(single.get());
		// The channel object comes from the grid's device; the single screen must show that same
		// instance.
		Channel ch = pager(grid.get()).getDevice().getChannels().get(2);
		assertEquals(1, pager.getRowCount() * pager.getColumnCount());
		assertEquals(Arrays.asList(ch), pager.getCurrentChannels());
		View bar = single.get().findViewById(R.id.playback_control_bar);
		// Single taps toggle the playback bar: the first shows it and the second hides it.
		tap(cell(pager, ch));
		assertEquals(View.VISIBLE, bar.getVisibility());
		tap(cell(pager, ch));
		assertEquals(View.INVISIBLE, bar.getVisibility());
		doubleTap(cell(pager, ch));
		assertTrue(single.get().isFinishing());
		// This follows the order Android uses on finish: the single view pauses, the grid restarts
		// and resumes, then the single view stops and is destroyed.
		single.pause();
		grid.restart().resume().visible();
		single.stop().destroy();
		// Returning must rebind the channel to the grid's cell and the connector's listener to the
		// grid activity.
		assertSame(cell(pager(grid.get()), ch), field(ch, "_channelViewer"));
		assertSame(grid.get(), ((DeviceConnector) field(pager.getDevice(), "connector"))._listener);
		int[] before = pixels(ch);
		// The picture changes again, so streaming restarted on the grid.
		waitFor(() -> !Arrays.equals(before, pixels(ch)));
		grid.pause();
	}

	@Test
	public void liveClientsStoppedAndStartedAtOnceGoOnStreaming() {
		StandIns.startAll();
		for (StreamSource client : new StreamSource[] { new Appro202L_LiveClient(), new Appro312L_LiveClient(),
				new Appro322L_LiveClient() }) {
			// The port and password follow the model number: 312 gives port 18312 and password
			// pw312.
			int model = client instanceof Appro202L_LiveClient ? 202 : client instanceof Appro312L_LiveClient ? 312 : 322;
			Heard heard = new Heard();
			client.setHostInfo("127.0.0.1", 18000 + model, "admin", "pw" + model);
			client.setListenr(heard);
			client.startStream();
			waitFor(() -> heard.frames.get() > 0);
			client.stopStream();
			// Stopping and then starting at once, with no idle in between, is the case under test.
			client.startStream(); // while the first stream's thread still reads
			// Frames are counted only after two seconds, so the new stream must still deliver more
			// than 8 frames past that point.
			idle(2000);
			int seen = heard.frames.get();
			waitFor(() -> heard.frames.get() > seen + 8);
			client.stopStream();
		}
	}

	@Test
	public void liveClientTellsThePlayerWhenItsStreamFailsAndEndsIt() throws IOException {
		ApproMediaPlayStatus started = ApproMediaPlayStatus.Status_Live_Success_And_Start;
		ApproMediaPlayStatus failed = ApproMediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error;
		// Login 1 with a 404 for the stream request reports only the failure.
		assertEquals(Arrays.asList(failed), live("1", "404 Not Found", false));
		assertEquals(Arrays.asList(started, failed), live("1", "200 OK", false)); // then the device ends the stream
		// A reset may add statuses, so only the failure's presence is checked.
		assertTrue(live("1", "200 OK", true).contains(failed)); // then it resets the connection
		// Login 0 stops before any stream request and is reported as Get_ID_Failed alone.
		assertEquals(Arrays.asList(ApproMediaPlayStatus.Status_Live_Get_ID_Failed), live("0", "200 OK", false));
	}

	@Test
	public void pinchStopsPagingWhileZoomedAndTheSwitchRefitsEveryPicture() {
		ActivityController<UIChannelViewActivity> screen = openDevice(openList(), 1);
		UIDeviceChannelViewPager pager = pager(screen.get());
		ChannelView view = cell(pager, pager.getCurrentChannels().get(0));
		// The finger distance grows from 200 to 400 pixels, which must start zooming and lock
		// paging.
		pinch(view, 100, 200);
		assertTrue(view.getIsZooming());
		assertFalse(pager.getPagingEnabled());
		// Pinching back from 400 to 200 ends zooming and unlocks paging.
		pinch(view, 200, 100);
		assertFalse(view.getIsZooming());
		assertTrue(pager.getPagingEnabled());
		List<Channel> all = pager.getDevice().getChannels();
		// Every channel, not just those on the current page, needs a picture before the draw
		// comparison.
		waitFor(() -> all.stream().allMatch(ch -> ch.snapshot() != null));
		String filled = drawn(view);
		// The switching button must change how the first cell draws its picture.
		screen.get().findViewById(R.id.btn_actionbar_switching).performClick();
		assertNotEquals(filled, drawn(view));
		// With 4 cells a page, channel index 8 sits on page 2, which is checked the same way.
		swipe(pager, 2);
		assertNotEquals(filled, drawn(cell(pager, all.get(8))));
		screen.pause();
	}

	@Test
	public void soundButtonPlaysTheChannelsAudio() {
		ActivityController<UIChannelViewActivity> single = single(openDevice(openList(), 0), 0);
		UIDeviceChannelViewPager pager = pager(single.get());
		View bar = single.get().findViewById(R.id.playback_control_bar), sound = bar.findViewById(R.id.playback_sound);
		// In the single view one channel fills each page, so page item shows channel item.
		for (int item = 0; item < 4; item++) { // PCM, G.711u, G.711a, AAC
			swipe(pager, item);
			Channel ch = pager.getDevice().getChannels().get(item);
			// Taps toggle the bar, so tapping repeats until it shows.
			while (bar.getVisibility() != View.VISIBLE)
				tap(cell(pager, ch));
			waitFor(() -> sound.getVisibility() == View.VISIBLE);
			sound.performClick();
			// More than 8000 samples at 8000 Hz is over a second of audio, and the track must run
			// at that rate.
			waitFor(() -> played(ch) > 8000);
			assertEquals(8000, track(ch).getSampleRate());
			sound.performClick();
			// After 300 ms to settle, the count must stay fixed for a full second once sound is
			// off.
			idle(300);
			int played = played(ch);
			idle(1000);
			assertEquals(played, played(ch));
		}
		// Sound is left on for channel 3; pausing the screen must then switch off audio on every
		// channel.
		sound.performClick();
		assertTrue(pager.getDevice().isSoundOn(3));
		single.pause();
		for (Channel ch : pager.getDevice().getChannels())
			assertFalse(ch._playAudio);
	}

	@Test
	public void freezeAndFocusReachTheChannelViewsOfThePages() {
		ActivityController<UIChannelViewActivity> screen = openDevice(openList(), 0);
		UIDeviceChannelViewPager pager = pager(screen.get());
		// Both flags set on the pager must reach each ChannelView of the current page.
		pager.setForzen(true);
		pager.setNeedFocus(true);
		for (Channel ch : pager.getCurrentChannels()) {
			assertEquals(true, field(cell(pager, ch), "_frozen"));
			assertEquals(true, field(cell(pager, ch), "_needFocus"));
		}
		screen.pause();
	}

	// both fragments also go into a container that a screen hands them
	@Test
	public void fragmentsFitIntoAGivenContainer() {
		// A plain Activity with two FrameLayouts side by side, each given a generated id so that
		// it can host one fragment.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout list = new FrameLayout(screen), channels = new FrameLayout(screen);
		list.setId(View.generateViewId());
		channels.setId(View.generateViewId());
		LinearLayout both = new LinearLayout(screen);
		both.addView(list);
		both.addView(channels);
		screen.setContentView(both);
		screen.getFragmentManager().beginTransaction().add(list.getId(), new UIDeviceListFragment())
				.add(channels.getId(), new UIDeviceChannelViewFragment()).commitNow();
		// commitNow ran the transaction synchronously, so each fragment's view already sits in its
		// own container.
		assertNotNull(list.findViewById(R.id.btn_logout));
		assertNotNull(channels.findViewById(R.id.dv_snap));
	}

	// the live and playback clients find the end of a stream's header with it
	@Test
	public void findMatchFindsTheWholeTargetOnly() {
		// A false start at 0 must not hide the match at 1.
		assertEquals(1, findMatch("aab", "ab"));
		// A terminator missing its last byte gives -1.
		assertEquals(-1, findMatch("HTTP/1.0 200 OK\r\n\r", "\r\n\r\n"));
		// The result is the match's start: "HTTP/1.0 200 OK" is 15 characters, so the blank line
		// begins at 15.
		assertEquals(15, findMatch("HTTP/1.0 200 OK\r\n\r\n", "\r\n\r\n"));
		// A target at the very last byte is found too.
		assertEquals(2, findMatch("ab;", ";"));
	}

	@Test
	public void pauseStopsTheStreamsAndResumeStartsThemAgain() {
		ActivityController<UIChannelViewActivity> screen = openDevice(openList(), 2);
		Channel ch = pager(screen.get()).getCurrentChannels().get(0);
		waitFor(() -> ch.snapshot() != null);
		screen.pause();
		// Half a second lets frames already in flight land before the reference picture is taken.
		idle(500);
		int[] paused = pixels(ch);
		idle(1500);
		// While paused, the picture must not change for 1.5 seconds.
		assertArrayEquals(paused, pixels(ch));
		screen.resume();
		waitFor(() -> !Arrays.equals(paused, pixels(ch)));
		screen.pause();
	}

	// a connector of each model tells a refused live session as a live failure, and its destroy ends the recording poll
	@Test
	public void eachModelReportsARefusedLiveStartAndStopsPollingOnDestroy() throws Exception {
		List<String> thrown = Collections.synchronizedList(new ArrayList<String>());
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from background threads are recorded as stack traces instead of
		// reaching the default handler.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			thrown.add(trace.toString());
		});
		try {
			for (DeviceConnector c : new DeviceConnector[] { new DNR202L_Connector("127.0.0.1", 1, "admin", ""),
					new DNR312L_Connector("127.0.0.1", 1, "admin", ""), new DNR322L_Connector("127.0.0.1", 1, "admin", "") }) {
				List<String> calls = listen(c);
				((IStreamSourceListener) c).mediaPlayRequestStatus(-1, null, null, ApproMediaPlayStatus.Status_Live_Get_ID_Failed);
				// A Get_ID_Failed status must become exactly one onLiveStartPlayFail call that
				// names DeviceConnectorError_Too_Many_Users.
				assertEquals(Arrays.asList("onLiveStartPlayFail -1 DeviceConnectorError_Too_Many_Users"), calls);
				((IStreamSourceListener) c).mediaPlayRequestStatus(-1, null, null, ApproMediaPlayStatus.Status_Live_Success_And_Start);
				// Success_And_Start comes first, then destroy, found with getMethod as a public
				// method of each concrete connector class.
				c.getClass().getMethod("destroy").invoke(c);
			}
			idle(5500); // the poll checks 100 ms after the start, then every 5 s
			// If any recorded trace names CheckRecordingModeTask, all the traces are printed in
			// the failure message.
			assertFalse(thrown.toString(), thrown.stream().anyMatch(t -> t.contains("CheckRecordingModeTask")));
		} finally {
			// The previous handler is restored even when an assertion fails.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	// the decoder hands a picture of a new size over in a bitmap of that size
	@Test
	public void decoderFollowsAChangeOfPictureSize() throws Exception {
		VideoDecoder decoder = new VideoDecoder();
		// 320 and then 160 wide at 4:3, giving 320 x 240 and then 160 x 120.
		for (int w : new int[] { 320, 160 }) {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(w, w * 3 / 4, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
			Bitmap frame = decoder.decodeVideo(jpeg.toByteArray(), VideoDecoder.VideoType.VideoTypeMJPEG);
			// Width and height are compared as one string, so a failure shows both.
			assertEquals(w + " x " + w * 3 / 4, frame.getWidth() + " x " + frame.getHeight());
		}
	}

	// two recorders of one model open at once: each live client streams, and the second leaves the first streaming
	@Test
	public void liveClientsOfOneModelStreamSideBySide() {
		StandIns.startAll();
		StreamSource[][] models = { { new Appro312L_LiveClient(), new Appro312L_LiveClient() },
				{ new Appro322L_LiveClient(), new Appro322L_LiveClient() } };
		for (int m = 0; m < 2; m++) {
			Heard[] heard = { new Heard(), new Heard() };
			try {
				for (int i = 0; i < 2; i++) {
					models[m][i].setHostInfo("127.0.0.1", m == 0 ? 18312 : 18322, "admin", m == 0 ? "pw312" : "pw322");
					models[m][i].setListenr(heard[i]);
					models[m][i].startStream();
					// A final copy for the lambda, since heard[i] depends on the changing loop
					// index.
					Heard started = heard[i];
					waitFor(() -> started.frames.get() > 0);
				}
				int first = heard[0].frames.get();
				// The first client must gain more than 10 frames after the second has started.
				waitFor(() -> heard[0].frames.get() > first + 10);
			} finally {
				// Both clients stop even when a wait fails.
				for (StreamSource client : models[m])
					client.stopStream();
			}
		}
	}

	// the recorder ends the live stream, closing it or resetting it: the client tells its connector and leaves
	@Test
	public void liveClientsReportTheStreamTheRecorderEnds() throws Exception {
		// Binds an ephemeral loopback port; a backlog of 5 is enough for one client at a time.
		try (ServerSocket recorder = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// accept gives up after 20 seconds rather than hanging the test.
			recorder.setSoTimeout(20000);
			for (boolean reset : new boolean[] { false, true }) {
				// httpRequest is overridden, so only the stream connection reaches the socket
				// below.
				StreamSource[] clients = { new Appro312L_LiveClient() {
					@Override
					public String httpRequest(String host, int port, String comm, String key) {
						return "1"; // login=1, then live id 1
					}
				}, new Appro322L_LiveClient() {
					@Override
					public String httpRequest(String host, int port, String comm, String key) {
						return "1";
					}
				} };
				for (StreamSource client : clients) {
					Heard heard = new Heard();
					client.setHostInfo("127.0.0.1", recorder.getLocalPort(), "admin", "pw");
					client.setListenr(heard);
					client.startStream();
					try (Socket s = recorder.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
						// Headers are read up to the blank line that ends them.
						while (!in.readLine().isEmpty())
							; // the request
						s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.UTF_8));
						// Linger on with 0 seconds makes close send a reset; linger off means an
						// orderly close.
						s.setSoLinger(reset, 0);
					}
					waitFor(() -> heard.statuses.contains(ApproMediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error));
					Thread reader = (Thread) AppDriver.field(client, "_threadStreamSource");
					// The stream thread must end within 5 seconds of reporting.
					reader.join(5000);
					assertFalse(reader.isAlive());
					client.stopStream();
				}
			}
		}
	}

	// The 4-channel live client against a device that answers the login with `login` and the stream request
	// with `status`, then ends the stream or resets the connection: what the player is told, once the client
	// has closed the stream connection it asked for.
	private static List<ApproMediaPlayStatus> live(String login, String status, boolean reset) throws IOException {
		Heard heard = new Heard();
		List<ApproMediaPlayStatus> told = heard.statuses;
		CountDownLatch closed = new CountDownLatch(1);
		// Port 0 picks a free loopback port; the device thread serves its connections one at a
		// time.
		try (ServerSocket device = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Thread thread = new Thread(() -> {
				try {
					while (true) {
						Socket s = device.accept();
						// ISO-8859-1 maps bytes to characters one to one, so readLine never
						// mangles them.
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
						String request = in.readLine();
						while (!in.readLine().isEmpty())
							;
						// The request line picks the answer: "/live/mav/" is the stream and gets a
						// status line only, "login" gets login=<login>, and anything else gets
						// id=7.
						String body = request.contains("/live/mav/") ? null : request.contains("login") ? "login=" + login : "id=7";
						s.getOutputStream().write(("HTTP/1.1 " + (body == null ? status : "200 OK\r\nConnection: close") + "\r\n\r\n"
								+ (body == null ? "" : body + "\r\n")).getBytes(StandardCharsets.ISO_8859_1));
						if (body == null && reset) {
							// A linger of 0 turns the close below into a reset.
							s.setSoLinger(true, 0);
							closed.countDown();
						} else if (body == null) {
							// The half-close sends end of stream; the client's own close is then
							// awaited.
							s.shutdownOutput();
							while (in.read() != -1) // the client's stray CRLF, then its close
								;
							closed.countDown();
						}
						s.close();
					}
				} catch (IOException e) {
					// the test has closed the device
				}
			});
			// Daemon so that an accept still blocked at the end cannot keep the JVM alive;
			// try-with-resources closing the socket ends it with an IOException.
			thread.setDaemon(true);
			thread.start();
			Appro202L_LiveClient client = live(device.getLocalPort(), "pw", heard);
			client.startStream();
			waitFor(() -> told.contains(ApproMediaPlayStatus.Status_Live_Get_ID_Failed)
					|| told.contains(ApproMediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error));
			// Login 0 never opens a stream connection, so only the other cases wait, up to 5
			// seconds, for that connection to end.
			assertTrue(login.equals("0") || closed.await(5, TimeUnit.SECONDS));
			client.stopStream();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		return told;
	}

	// a 4-channel live client of the device at port, telling heard what the player is told
	private static Appro202L_LiveClient live(int port, String password, Heard heard) {
		Appro202L_LiveClient client = new Appro202L_LiveClient();
		client.setHostInfo("127.0.0.1", port, "admin", password);
		client.setListenr(heard);
		return client;
	}

	// counts the samples written as short[], which ShadowAudioTrack drops
	@Implements(AudioTrack.class)
	public static class CountingAudioTrack extends ShadowAudioTrack {
		/**
		 * The shorts written since creation; played() reads them through Shadow.extract.
		 */
		int _shorts;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			_shorts += size;
			// Returning size tells the caller that every sample was accepted.
			return size;
		}
	}

	private static int findMatch(String data, String target) {
		// 64 bytes hold every string passed here; the longest is 19.
		ByteArrayBufferEx buffer = new ByteArrayBufferEx(64);
		buffer.appendData(data);
		return buffer.findMatch(target.getBytes());
	}

	private static AudioTrack track(Channel ch) {
		Object player = field(ch, "_audioPlayer");
		return player == null ? null : (AudioTrack) field(player, "_audioTrack");
	}

	// 16-bit mono samples written to the channel's track
	private static int played(Channel ch) {
		AudioTrack t = track(ch);
		// The head position and the short count are added, so audio counts whichever way the
		// shadow recorded it.
		return t == null ? 0 : t.getPlaybackHeadPosition() + ((CountingAudioTrack) Shadow.extract(t))._shorts;
	}

	// double taps channel ch in the grid and builds the single view it starts, as Android orders them
	private static ActivityController<UIChannelViewActivity> single(ActivityController<UIChannelViewActivity> grid, int ch) {
		UIDeviceChannelViewPager pager = pager(grid.get());
		doubleTap(cell(pager, pager.getDevice().getChannels().get(ch)));
		// Pausing the grid before building the new screen and stopping it afterwards follows
		// Android's order for starting an activity.
		grid.pause();
		ActivityController<UIChannelViewActivity> single = Robolectric.buildActivity(UIChannelViewActivity.class,
				nextStarted(grid.get(), UIChannelViewActivity.class)).setup();
		grid.stop();
		grid.get().getWindow().getDecorView().setVisibility(View.INVISIBLE); // the window of a stopped activity
		return single;
	}

	// the pager scrolls to the page as its frames are drawn
	private static void swipe(UIDeviceChannelViewPager pager, int page) {
		pager.setCurrentItem(page, true);
		// 50 steps of 16 ms advance 800 ms, and each step lets the scroller move through
		// computeScroll.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			pager.computeScroll();
		}
	}

	private static UIDeviceChannelViewPager pager(Activity screen) {
		return ((UIDeviceChannelViewFragment) screen.getFragmentManager().findFragmentById(R.id.channel_view_frag)).getPager();
	}

	// the view that shows ch on the pager's pages
	private static ChannelView cell(UIDeviceChannelViewPager pager, Channel ch) {
		// Only pages the pager currently holds as children are searched, so a channel on an
		// unloaded page fails.
		for (int i = 0; i < pager.getChildCount(); i++) {
			ViewGroup page = (ViewGroup) pager.getChildAt(i);
			for (int j = 0; j < page.getChildCount(); j++)
				if (((ChannelView) page.getChildAt(j)).getChannel() == ch)
					return (ChannelView) page.getChildAt(j);
		}
		throw new AssertionError("no view for " + ch);
	}

	private static int[] pixels(Channel ch) {
		Bitmap b = ch.snapshot();
		// One ARGB int per pixel, for example 19200 for 160 x 120.
		int[] p = new int[b.getWidth() * b.getHeight()];
		b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return p;
	}

	// what the view draws: "Bitmap (w x h) at (x,y) with height=.. and width=.."
	private static String drawn(ChannelView view) {
		Canvas canvas = new Canvas();
		view.draw(canvas);
		return shadowOf(canvas).getDescription();
	}

	private static Object field(Object o, String name) {
		try {
			// Unlike AppDriver.field, this looks only at the object's own class, so an inherited
			// field fails here.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	// x,y per finger
	private static void touch(View v, long down, long at, int action, float... xy) {
		// n pointers with ids 0 to n-1; for example, four floats give two fingers.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Meta state, button state, device, edge flags, source and flags are 0; x and y precision
		// are 1.
		v.dispatchTouchEvent(MotionEvent.obtain(down, at, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static void tap(View v, long down) {
		// Down and up at 50,50 with the same down time, 50 ms apart.
		touch(v, down, down, MotionEvent.ACTION_DOWN, 50, 50);
		touch(v, down, down + 50, MotionEvent.ACTION_UP, 50, 50);
	}

	private static void tap(View v) {
		tap(v, SystemClock.uptimeMillis());
		// Runs 400 ms of main-looper time so that delayed tap handling completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static void doubleTap(View v) {
		long t = SystemClock.uptimeMillis();
		tap(v, t);
		// The second tap starts 120 ms after the first.
		tap(v, t + 120);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	// two fingers on a line through the middle, their distance going from 2*from to 2*to
	private static void pinch(View v, int from, int to) {
		long t = SystemClock.uptimeMillis();
		float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
		// Puts pointer index 1 into the action's pointer-index bits, which marks the second
		// finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(v, t, t, MotionEvent.ACTION_DOWN, cx - from, cy);
		touch(v, t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, cx - from, cy, cx + from, cy);
		for (int i = 1; i <= 5; i++) {
			// From 100 to 200, the half-distance goes 120, 140, 160, 180 and 200.
			float d = from + (to - from) * i / 5f;
			touch(v, t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, cx - d, cy, cx + d, cy);
		}
		// The second finger lifts first, then the first finger ends the gesture.
		touch(v, t, t + 130, MotionEvent.ACTION_POINTER_UP | second, cx - to, cy, cx + to, cy);
		touch(v, t, t + 140, MotionEvent.ACTION_UP, cx - to, cy);
		idle(0);
	}
}
