/*
 * Drives the single-channel screen of device 30202 and checks what it does against the recorder's
 * own state, read back over HTTP with cgi. openSingle opens the device grid, double-taps one
 * channel, then builds the single view that the tap started, keeping its controller in _single so
 * tearDown can pause it. The PTZ test reads the starting position, clicks each pad in turn and
 * waits for the recorder's position to reach the running total. The record test toggles manual
 * recording and compares each step with config/manrecord. The controller test overrides
 * httpRequest on three controllers with the recorder stub, which logs every command into one
 * shared list.
 */
package com.drarano.Mydlink_View_NVR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.drarano.Mydlink_View_NVR.model.Channel;
import com.drarano.Mydlink_View_NVR.sources.Appro202L_Controller;
import com.drarano.Mydlink_View_NVR.sources.Appro312L_Controller;
import com.drarano.Mydlink_View_NVR.sources.Appro322L_Controller;
import com.drarano.Mydlink_View_NVR.view.ChannelView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.drarano.Mydlink_View_NVR.AppDriver.*;

// PTZ pads and the manual-recording button of the single view of 30202 (DNR-202L; PTZ by channel % 4).
@RunWith(RobolectricTestRunner.class)
public class PtzRecordTest {
	/**
	 * Set by openSingle and paused by tearDown; it stays null in a test that never opens the
	 * single view.
	 */
	private ActivityController<UIChannelViewActivity> _single;

	// only one live stream runs in the app: leaving the screen stops it
	@After
	public void tearDown() {
		// The controller test never opens a screen, so there is nothing to pause then.
		if (_single != null)
			_single.pause();
	}

	@Test
	public void ptzPadsMoveTheChannel() {
		UIChannelViewActivity single = openSingle(2);
		View ptz = single.findViewById(R.id.playback_ptz);
		View pt = single.findViewById(R.id.pt_panel), z = single.findViewById(R.id.z_panel);
		// The PTZ button stays hidden for the channel that was opened, and paging to item 0 must
		// bring it up, so both states are awaited in this order.
		waitFor(() -> ptz.getVisibility() == View.INVISIBLE);
		((UIDeviceChannelViewPager) single.findViewById(R.id.dv_snap)).setCurrentItem(0);
		waitFor(() -> ptz.getVisibility() == View.VISIBLE);
		// One click shows both the pan-tilt and zoom panels; the click after the loop must hide
		// both again.
		ptz.performClick();
		waitFor(() -> pt.getVisibility() == View.VISIBLE && z.getVisibility() == View.VISIBLE);
		// directions 1..8 clockwise from up, then zoom in and out, each by the middle speed 5 of 1,9
		int[] pads = { R.id.channel_up, R.id.channel_rightup, R.id.channel_right, R.id.channel_rightdown, R.id.channel_down,
				R.id.channel_leftdown, R.id.channel_left, R.id.channel_leftup, R.id.channel_zoom_up, R.id.channel_zoom_down };
		// moves[i] is the change in pan, tilt and zoom expected from pads[i]; for example
		// channel_rightup adds 5 to pan and 5 to tilt, and the zoom pads change zoom by one step.
		int[][] moves = { { 0, 5, 0 }, { 5, 5, 0 }, { 5, 0, 0 }, { 5, -5, 0 }, { 0, -5, 0 }, { -5, -5, 0 }, { -5, 0, 0 },
				{ -5, 5, 0 }, { 0, 0, 1 }, { 0, 0, -1 } };
		// Starting position of avdevid 0; everything after the 9 characters of "position=" is
		// parsed, so that field must end the reply, e.g. "position=10,-3,2\r\n" gives {10,-3,2}.
		String info = cgi("config/ptzinfo?avdevid=0");
		int[] p = Arrays.stream(info.substring(info.indexOf("position=") + 9).trim().split(",")).mapToInt(Integer::parseInt).toArray();
		for (int i = 0; i < pads.length; i++) {
			single.findViewById(pads[i]).performClick();
			// p is updated in place, so the expected positions add up: from 10,-3,2 the up pad
			// expects 10,2,2 and then rightup expects 15,7,2.
			String want = "position=" + (p[0] += moves[i][0]) + "," + (p[1] += moves[i][1]) + "," + (p[2] += moves[i][2]);
			// Polls the recorder until the move shows, rather than reading it once after the
			// click.
			waitFor(() -> cgi("config/ptzinfo?avdevid=0").contains(want));
		}
		ptz.performClick();
		waitFor(() -> pt.getVisibility() == View.INVISIBLE && z.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void recordButtonTogglesManualRecording() {
		ImageButton rec = (ImageButton) openSingle(0).findViewById(R.id.playback_recording);
		// The starting state is read from the recorder rather than assumed, so the test holds
		// whichever way recording was left.
		boolean on = cgi("config/manrecord").contains("record=1");
		for (int i = 0; i < 3; i++) {
			int icon = on ? R.drawable.record_on : R.drawable.record_off;
			// Each icon must appear within 5.5 seconds, timed around the waitFor.
			long start = System.currentTimeMillis();
			waitFor(() -> shadowOf(rec.getDrawable()).getCreatedFromResId() == icon);
			assertTrue(System.currentTimeMillis() - start < 5500);
			// Three icon checks and two clicks: the start state, after the first toggle, and after
			// the second toggle, which ends back where it began.
			if (i < 2) {
				rec.performClick();
				// The assertion runs straight after the click with no wait, so the click must
				// already have reached the recorder; on flips first, e.g. from off it expects
				// "record=1".
				assertEquals("record=" + ((on = !on) ? 1 : 0), cgi("config/manrecord").trim());
			}
		}
		rec.performClick();
		rec.performClick(); // twice before the icon follows: back where it was
		// on is unchanged since the last loop step, so the recorder must hold the state from
		// before the two quick clicks.
		assertEquals("record=" + (on ? 1 : 0), cgi("config/manrecord").trim());
	}

	// DNR-312L and DNR-322L controllers of a recorder whose first answer is lost and whose cameras pan and tilt
	// without zoom: they ask again, and the first move is sent
	@Test
	public void controllersAskAgainAfterALostAnswerAndMovePanTiltCameras() {
		// One list for all three controllers, so the recorder's count across them decides which
		// request is lost: the 1st, 5th and 9th.
		List<String> sent = new ArrayList<String>();
		Appro312L_Controller c312 = new Appro312L_Controller() {
			@Override
			public String httpRequest(String host, int port, String comm, String key) {
				return recorder(sent, comm);
			}
		};
		Appro322L_Controller c322 = new Appro322L_Controller() {
			@Override
			public String httpRequest(String host, int port, String comm, String key) {
				return recorder(sent, comm);
			}
		};
		// The first reply is the failure text and isSupportPT returns false; the repeated call
		// then gets a real answer and returns true.
		assertFalse(c312.isSupportPT(0)); // lost
		assertTrue(c312.isSupportPT(0));
		c312.ptz_pan_zoom(5, 1, 1);
		assertFalse(c322.isSupportPT(0)); // lost
		assertTrue(c322.isSupportPT(0));
		c322.ptz_pan_zoom(5, 1, 1);
		// The four requests each controller must send, in order: the lost ptzinfo, its repeat,
		// then the ptzinfo and ptzdirection that ptz_pan_zoom(5, 1, 1) sends for avdevid 1.
		List<String> each = Arrays.asList("config/ptzinfo?avdevid=0", "config/ptzinfo?avdevid=0", "config/ptzinfo?avdevid=1",
				"config/ptzdirection?avdevid=1&direction=1&speed=5&type=0");
		Appro202L_Controller c202 = new Appro202L_Controller() {
			@Override
			public String httpRequest(String host, int port, String comm, String key) {
				return recorder(sent, comm);
			}
		};
		assertFalse(c202.isSupportPT(0)); // lost
		assertTrue(c202.isSupportPT(0));
		c202.ptz_pan_zoom(5, 1, 1);
		// The last sublist runs to sent.size(), so c202 must have sent exactly four requests and
		// nothing more.
		assertEquals(each, sent.subList(0, 4));
		assertEquals(each, sent.subList(4, 8));
		assertEquals(each, sent.subList(8, sent.size()));
	}

	// a recorder whose cameras pan and tilt without zoom; each controller's first request (1st, 5th, 9th) gets no answer
	private static String recorder(List<String> sent, String comm) {
		sent.add(comm);
		// Each controller sends four requests, so sizes 1, 5 and 9 fall on the first request of
		// each; a controller that sent a different count would shift which answer is lost.
		if (sent.size() % 4 == 1)
			return "Http Request Failed.";
		// Echoes the command's avdevid number back; a command without one leaves replaceAll
		// returning the whole command.
		String ch = comm.replaceAll(".*avdevid=(\\d+).*", "$1");
		// The reply reports zoom=0, eight directions and speeds 1 to 9, one field per CRLF line.
		return "avdevid=" + ch + "\r\nfocus=0\r\npreset=0\r\npatrol=0\r\nhome=1\r\nautopan=0\r\nzoom=0\r\ndirectionways=8\r\n"
				+ "oneshotdiretion=1\r\ncontinuousdiretion=0\r\nmovespeed=1,9\r\n";
	}

	// opens 30202 in the grid, double taps channel ch and builds the single view it starts
	private UIChannelViewActivity openSingle(int ch) {
		// Row 0 of the list is 30202.
		ActivityController<UIChannelViewActivity> grid = openDevice(openList(), 0);
		ViewGroup pager = (ViewGroup) grid.get().findViewById(R.id.dv_snap);
		// Looks up the ChannelView holding the very same Channel object as the device's channel
		// ch.
		View view = find(pager, ((UIDeviceChannelViewPager) pager).getDevice().getChannels().get(ch));
		long t = SystemClock.uptimeMillis();
		// Four events 60 ms apart, DOWN and UP alternating at (5,5), make one double tap: times t,
		// t+60, t+120 and t+180, all with downTime t.
		for (int i = 0; i < 4; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60 * i, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 5, 5, 0));
		// Pausing the grid stops its live stream before the single view starts its own.
		grid.pause();
		// Builds the single view from the intent that the double tap started in the grid.
		_single = Robolectric.buildActivity(UIChannelViewActivity.class, nextStarted(grid.get(), UIChannelViewActivity.class)).setup();
		idle(0);
		return _single.get();
	}

	/**
	 * Depth-first search comparing channels by identity; it returns the first match, or null if no
	 * ChannelView holds that channel.
	 */
	private static View find(ViewGroup group, Channel channel) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			View found = v instanceof ChannelView ? (((ChannelView) v).getChannel() == channel ? v : null)
					: v instanceof ViewGroup ? find((ViewGroup) v, channel) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	// asks the recorder of 30202 directly
	private static String cgi(String path) {
		try {
			// 30202's recorder listens on 18202, reached with Basic authentication as admin.
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18202/" + path).openConnection();
			c.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString("admin:pw202".getBytes(StandardCharsets.UTF_8)));
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Wrapped as unchecked so cgi can be called inside waitFor lambdas, which cannot throw
			// checked exceptions.
			throw new UncheckedIOException(e);
		}
	}
}
