/*
 * Drives the channel-view screens under Robolectric to check recorded-video playback end to end:
 * the calendar dialog that marks recorded days, hours and minutes, the Play button, the media
 * bar's pause, step and speed controls, and the playback clients and connectors of three recorder
 * models talking to recorders on loopback ports. Most UI tests call open() first to reach single
 * view of the first channel, then openCalendar() and choose() or play(). choose() stores the
 * chosen day in _day, which recorded() reads, so it must run before any minute colour check. The
 * expected schedule is restated in recordedDays(), recorded(), minute() and DAY, and must change
 * whenever the recorder's periods change. Replies arrive asynchronously, so checks poll with
 * waitFor and idle rather than asserting at once.
 */
package com.drarano.Mydlink_View_NVR;

import static com.drarano.Mydlink_View_NVR.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarano.Mydlink_View_NVR.ThirdParty.Calendar.CalendarView;
import com.drarano.Mydlink_View_NVR.ThirdParty.wheel.widget.WheelView;
import com.drarano.Mydlink_View_NVR.model.Channel;
import com.drarano.Mydlink_View_NVR.model.DNR202L.DNR202L_Connector;
import com.drarano.Mydlink_View_NVR.model.DNR312L.DNR312L_Connector;
import com.drarano.Mydlink_View_NVR.model.DNR322L.DNR322L_Connector;
import com.drarano.Mydlink_View_NVR.model.Device;
import com.drarano.Mydlink_View_NVR.model.DeviceConnector;
import com.drarano.Mydlink_View_NVR.model.DeviceConnector.PlayMode;
import com.drarano.Mydlink_View_NVR.model.DeviceConnector.PlaySpeedRate;
import com.drarano.Mydlink_View_NVR.model.StreamSource;
import com.drarano.Mydlink_View_NVR.sources.Appro202L_PlaybackClient;
import com.drarano.Mydlink_View_NVR.sources.Appro312L_PlaybackClient;
import com.drarano.Mydlink_View_NVR.sources.Appro322L_PlaybackClient;
import com.drarano.Mydlink_View_NVR.sources.ApproClientDefines.ApproMediaPlayStatus;
import com.drarano.Mydlink_View_NVR.view.ChannelView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StandIns;

// Playback of CH1 of the DNR-202L (row 0), shown in single view after a double tap in the grid.
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Controller of the single-view activity that open() builds; fragment() and view() look things
	 * up in it, so both need open() to have run.
	 */
	private ActivityController<UIChannelViewActivity> _screen;
	/**
	 * First channel of the first profile's device, the one double tapped in the grid; its snapshot
	 * is checked for the playback label.
	 */
	private Channel _channel;
	/**
	 * First recorded day of the month as choose() computed it; recorded() depends on it, so it
	 * stays zero until choose() runs.
	 */
	private int _day;

	/**
	 * Checks calendar marking against recordedDays() for this month, the previous one and back
	 * again, then the minute colours for hour 9.
	 */
	@Test
	public void calendarMarksRecordedDaysHoursAndMinutes() {
		open();
		View d = openCalendar();
		TextView title = d.findViewById(R.id.title);
		String shown = title.getText().toString();
		Calendar month = Calendar.getInstance();
		// Marks arrive asynchronously, so the test polls until the red days equal the schedule
		// rather than checking once.
		waitFor(() -> markedDays(d).equals(recordedDays(month)));
		d.findViewById(R.id.previous).performClick();
		month.add(Calendar.MONTH, -1);
		waitFor(() -> markedDays(d).equals(recordedDays(month)));
		// Previous must change the month title; next must then restore it exactly.
		assertNotEquals(shown, title.getText().toString());
		d.findViewById(R.id.next).performClick();
		month.add(Calendar.MONTH, 1);
		waitFor(() -> markedDays(d).equals(recordedDays(month)));
		assertEquals(shown, title.getText().toString());
		choose(d, 9, 44); // 09:00-09:44:59 is recorded, the rest of the hour not
		// With _day set by choose(), each minute row of hour 9 must be red exactly when 540 + m is
		// below 585, that is minutes 0 to 44.
		assertTrue(shows(wheel(d, R.id.wheelViewMinute), m -> recorded(9 * 60 + m)));
	}

	@Test
	public void playOnARecordedMinuteShowsTheRecording() {
		open();
		View d = openCalendar();
		choose(d, 2, 0); // nothing recorded at 02:00
		d.findViewById(R.id.btnPlay).performClick();
		// Play on an unrecorded minute leaves the dialog closed and _bGotTimeInfo false, so no
		// playback begins.
		assertFalse(fragment().alertDialog.isShowing());
		assertFalse(UIDeviceChannelViewFragment._bGotTimeInfo);
		// opened again, the wheels show the time that Play checks: now
		int before = minuteOfDay(Calendar.getInstance());
		View again = openCalendar();
		int shown = wheel(again, R.id.wheelViewHour).getCurrentItem() * 60 + wheel(again, R.id.wheelViewMinute).getCurrentItem();
		// The clock may cross a minute boundary between the two reads, so either minute is
		// accepted.
		assertTrue(shown + " at " + before, shown == before || shown == minuteOfDay(Calendar.getInstance()));
		waitFor(() -> markedDays(again).equals(recordedDays(Calendar.getInstance())));
		// Dismissed so that play() can open a fresh dialog of its own.
		fragment().alertDialog.dismiss();
		play();
		assertEquals(View.VISIBLE, view(R.id.media_control_bar).getVisibility());
		// The snapshot is polled until its label region turns white, showing the picture comes
		// from playback rather than live.
		waitFor(() -> playback(_channel.snapshot()));
		SeekBar bar = view(R.id.media_seekbar);
		// One minute of playback gives a bar maximum of 60.
		assertEquals(60, bar.getMax());
		int at = bar.getProgress();
		// About two seconds of play must move the bar by 1 to 3, leaving slack for timing on
		// either side.
		idle(2000);
		assertTrue(at + " -> " + bar.getProgress(), bar.getProgress() - at >= 1 && bar.getProgress() - at <= 3);
	}

	@Test
	public void mediaControlsPauseStepAndChangeSpeed() {
		open();
		play();
		SeekBar bar = view(R.id.media_seekbar);
		TextView speed = view(R.id.tvSpeed);
		view(R.id.media_play).performClick(); // pause
		// settled() lets the pause take effect before the position is read; the bar must then hold
		// still for another 1.5 s.
		int paused = settled(bar);
		idle(1500);
		assertEquals(paused, bar.getProgress());
		view(R.id.media_play).performClick(); // resume
		waitFor(() -> bar.getProgress() > paused);
		view(R.id.media_fast_forward).performClick();
		// Speed labels change asynchronously: fast forward from 1X gives 2X, and rewind brings it
		// back to 1X.
		waitFor(() -> speed.getText().toString().equals("2X"));
		view(R.id.media_rewind).performClick();
		waitFor(() -> speed.getText().toString().equals("1X"));
		view(R.id.media_play).performClick(); // pause
		int at = settled(bar);
		// While paused, next and previous must each move the bar by exactly one.
		view(R.id.media_next).performClick();
		waitFor(() -> bar.getProgress() == at + 1);
		view(R.id.media_previous).performClick();
		waitFor(() -> bar.getProgress() == at);
	}

	@Test
	public void playbackClientStartedAgainRunsOneSessionAtATime() throws Exception {
		StandIns.startAll();
		// Heard records what the client reports to its listener: the statuses and a count of
		// frames.
		Heard heard = new Heard();
		List<ApproMediaPlayStatus> told = heard.statuses;
		Appro202L_PlaybackClient client = new Appro202L_PlaybackClient();
		client.setHostInfo("127.0.0.1", 18202, "admin", "pw202");
		client.setListenr(heard);
		// DAY plus a time gives a span inside the recorded 00:00 to 01:29:59 of that day.
		client.startStream(0, DAY + "00:10:00", DAY + "00:11:02");
		waitFor(() -> told.size() == 1);
		client.doPause(); // then a picture a second
		idle(1500);
		int seen = heard.frames.get();
		// Frames keep arriving while paused, so the worker is still alive when the second start
		// comes.
		waitFor(() -> heard.frames.get() > seen);
		client.startStream(0, DAY + "00:20:00", DAY + "00:21:02"); // while the paused one waits for its next picture
		waitFor(() -> told.size() == 2);
		client.stopStream();
		idle(1500); // the worker has ended
		// field() reads the client's private semaphore; taking its permit here makes the next
		// workers wait as if an older session still streamed.
		Semaphore permit = (Semaphore) field(client, "available");
		permit.acquire(); // as a worker that still streams holds it
		client.startStream(0, DAY + "00:10:00", DAY + "00:11:02");
		client.startStream(0, DAY + "00:20:00", DAY + "00:21:02"); // stops the first worker while it waits
		idle(2000);
		// Neither start may report while the permit is held.
		assertEquals(2, told.size());
		permit.release();
		// Releasing the permit lets exactly one session run: only the later start reports,
		// bringing the count to three.
		waitFor(() -> told.size() == 3);
		client.stopStream();
		// Every report, including those of sessions later stopped or replaced, is a
		// success-and-start status.
		assertEquals(Collections.nCopies(3, ApproMediaPlayStatus.Status_Playback_Success_And_Start), told);
	}

	@Test
	public void playbackClientWithoutAPlaybackIdAnswersNoAndReadsEveryChannelMap() throws Exception {
		Appro202L_PlaybackClient client = new Appro202L_PlaybackClient();
		// A new client has no playback id, so a speed change returns 0 and a seek returns false.
		assertEquals(0, client.playSpeed(2000));
		assertFalse(client.gotoTime(5));
		// checkChannelFromChannelMap is private, so it is called through reflection; the loop
		// expects true for channels 1 to 3 and false for 4.
		Method map = Appro202L_PlaybackClient.class.getDeclaredMethod("checkChannelFromChannelMap", String.class, int.class);
		map.setAccessible(true);
		for (int ch = 1; ch <= 4; ch++) // 7: channels 1 to 3
			assertEquals(ch < 4, map.invoke(client, "7", ch));
	}

	@Test
	public void leavingTheScreenReturnsToLive() {
		open();
		play();
		view(R.id.media_fast_forward).performClick();
		waitFor(() -> ((TextView) view(R.id.tvSpeed)).getText().toString().equals("2X"));
		// Pausing the activity must reset playback state: time info flag off, bar at 0, media bar
		// hidden and speed back to 1X.
		_screen.pause();
		assertFalse(UIDeviceChannelViewFragment._bGotTimeInfo);
		assertEquals(0, ((SeekBar) view(R.id.media_seekbar)).getProgress());
		assertEquals(View.INVISIBLE, view(R.id.media_control_bar).getVisibility());
		assertEquals("1X", ((TextView) view(R.id.tvSpeed)).getText().toString());
		_screen.resume();
		// After resume, a tap on the pager shows the playback control bar again, ready for a new
		// Play.
		fragment().getPager().performClick();
		assertEquals(View.VISIBLE, view(R.id.playback_control_bar).getVisibility());
	}

	@Test
	public void calendarScreenShowsItsThreeWheels() throws Exception {
		// getActivityInfo throws if CalendarView is not declared in the manifest, so a missing
		// entry fails here, before the activity is built.
		RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
				new ComponentName(RuntimeEnvironment.getApplication(), CalendarView.class), 0);
		ActivityController<CalendarView> controller = Robolectric.buildActivity(CalendarView.class).setup();
		CalendarView screen = controller.get();
		// A new intent with no extras must leave the shown month on today's date.
		controller.newIntent(new Intent());
		assertEquals(Calendar.getInstance().get(Calendar.DATE), screen.month.get(Calendar.DATE));
		View v = screen.getWindow().getDecorView();
		// Six visible rows per wheel, read top to bottom; the hour and minute wheels wrap around
		// 00, with three rows above it and two below.
		assertEquals(Arrays.asList("21", "22", "23", "00", "01", "02"), texts(wheel(v, R.id.wheelViewHour)));
		assertEquals(Arrays.asList("57", "58", "59", "00", "01", "02"), texts(wheel(v, R.id.wheelViewMinute)));
		assertEquals(Arrays.asList("15", "30", "60", "01", "05", "10"), texts(wheel(v, R.id.wheelViewInterval)));
	}

	// a connector of each model, on its recorder directly, plays CH2 of the first recorded day from 00:10
	@Test
	public void eachModelReportsThePlaybackOfTheChannelItPlays() {
		StandIns.startAll();
		Calendar day = Calendar.getInstance();
		// Same rule as recordedDays(): day 1 unless (1 + month) % 4 == 0, then day 2;
		// Calendar.MONTH 2 gives (2 + 2) % 4 == 0, so day 2.
		day.set(Calendar.DAY_OF_MONTH, (day.get(Calendar.MONTH) + 2) % 4 != 0 ? 1 : 2);
		String date = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(day.getTime());
		for (DeviceConnector c : new DeviceConnector[] { new DNR202L_Connector("127.0.0.1", 18202, "admin", "pw202"),
				new DNR312L_Connector("127.0.0.1", 18312, "admin", "pw312"),
				new DNR322L_Connector("127.0.0.1", 18322, "admin", "pw322") }) {
			// listen() yields the connector's callbacks as strings of a name and its arguments,
			// read back with last().
			List<String> calls = listen(c);
			ArrayList<Channel> channels = new ArrayList<Channel>();
			// One Channel per channel the connector reports, set before play so that index 1
			// exists.
			for (int i = 0; i < c.getChannelCount(); i++)
				channels.add(new Channel());
			c.setChannelList(channels);
			// Index 1 is CH2, and 00:10:00 to 00:11:02 lies inside the recorded 00:00 to 01:29:59.
			c.play(PlayMode.Playback, 1, date + " 00:10:00", date + " 00:11:02");
			waitFor(() -> last(calls, "onTimeCode") != null);
			assertEquals("2", last(calls, "onTimeCode")[1]); // CH2
			c.speed(PlaySpeedRate.F_2X, 1);
			waitFor(() -> last(calls, "onPlaybackSpeed") != null);
			assertEquals("F_2X", last(calls, "onPlaybackSpeed")[2]);
			c.pause(true, 1);
			idle(1500);
			// The second argument of the newest time code is the paused position.
			int at = Integer.parseInt(last(calls, "onTimeCode")[2]);
			c.stepNext(1);
			waitFor(() -> last(calls, "onPlaybackStepNext") != null);
			// Seeking to one past that position must report the same time as the step did.
			c.gotoTime(1, at + 1);
			assertEquals(last(calls, "onPlaybackGotoTime")[2], last(calls, "onPlaybackStepNext")[2]);
			c.stop(1);
			// calls is printed on failure to show everything that was reported.
			assertTrue(calls.toString(), calls.contains("onPlaybackStop 1"));
		}
	}

	// a reply that the recorder's connection drops halfway is a failed request, not the part that came
	@Test
	public void aReplyCutOffIsAFailedRequest() throws Exception {
		// Ephemeral port on loopback with a backlog of one, as only the single request below is
		// expected.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					// Skips the request line and headers up to the blank line that ends them.
					for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
						;
					// One chunk of length 0xa, the ten bytes of record=1 and CRLF, but no
					// terminating zero-length chunk; closing the socket then cuts the reply.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\nrecord=1\r\n\r\n".getBytes());
				} catch (IOException e) {
				}
			}).start();
			// httpRequest must return HTTP_REQUEST_FAIL instead of the ten bytes it did receive.
			assertEquals(StreamSource.HTTP_REQUEST_FAIL, new Appro202L_PlaybackClient().httpRequest("127.0.0.1",
					server.getLocalPort(), "config/manrecord", "record"));
		}
	}

	// the last call named name, split into its name and arguments
	private static String[] last(List<String> calls, String name) {
		// Locks the list while scanning from newest to oldest; the trailing space keeps a name
		// from matching a longer name with the same prefix.
		synchronized (calls) {
			for (int i = calls.size() - 1; i >= 0; i--)
				if (calls.get(i).startsWith(name + " "))
					return calls.get(i).split(" ");
		}
		// null while no such call has been made yet, which the waitFor loops poll on.
		return null;
	}

	// the DNR-312L and DNR-322L end the stream with the minute played (at 32x): each client closes it and leaves
	@Test
	public void playbackClientsCloseTheStreamTheRecorderEnds() {
		StandIns.startAll();
		// minute() picks 08:00 to 08:01 of the first recorded day.
		String[] minute = minute();
		Appro312L_PlaybackClient c312 = new Appro312L_PlaybackClient();
		Appro322L_PlaybackClient c322 = new Appro322L_PlaybackClient();
		Heard h312 = new Heard(), h322 = new Heard();
		c312.setHostInfo("127.0.0.1", 18312, "admin", "pw312");
		c322.setHostInfo("127.0.0.1", 18322, "admin", "pw322");
		c312.setListenr(h312);
		c322.setListenr(h322);
		try {
			c312.startStream(0, minute[0], minute[1]);
			c322.startStream(0, minute[0], minute[1]);
			waitFor(() -> h312.frames.get() > 0 && h322.frames.get() > 0);
			// Each client accepts 32x and returns the rate it set.
			assertEquals(32000, c312.playSpeed(32000));
			assertEquals(32000, c322.playSpeed(32000));
			// At 32x the recorder ends the minute soon; both clients must then close their own
			// socket.
			waitFor(() -> ((Socket) field(c312, "socket")).isClosed() && ((Socket) field(c322, "socket")).isClosed());
		} finally {
			// stopStream runs even after a failed check, so no worker outlives the test.
			c312.stopStream();
			c322.stopStream();
		}
	}

	// Play again while an older playback still holds the stream, then stop: the waiting one never plays
	@Test
	public void aPlaybackStoppedWhileWaitingForTheStreamNeverPlays() throws Exception {
		StandIns.startAll();
		String[] minute = minute();
		Appro322L_PlaybackClient client = new Appro322L_PlaybackClient();
		Heard heard = new Heard();
		client.setHostInfo("127.0.0.1", 18322, "admin", "pw322");
		client.setListenr(heard);
		Semaphore stream = (Semaphore) field(client, "available");
		stream.acquire(); // the older playback
		client.startStream(0, minute[0], minute[1]);
		// The worker thread started here blocks on the semaphore held above.
		Thread waiting = (Thread) field(client, "_threadStreamSource");
		// Stopped before the permit frees; releasing it then lets the worker wake, find itself
		// stopped and end without playing.
		client.stopStream();
		stream.release();
		waiting.join(10000);
		// The worker must hand the permit back and report nothing.
		assertEquals(1, stream.availablePermits());
		assertEquals(0, heard.statuses.size());
	}

	// a step or a speed change without a playback id (none got, or dropped by a failed list): nothing to change
	@Test
	public void stepAndSpeedWithoutAPlaybackIdChangeNothing() {
		assertFalse(new Appro312L_PlaybackClient().gotoTime(5));
		assertFalse(new Appro322L_PlaybackClient().gotoTime(5));
		assertEquals(0, new Appro312L_PlaybackClient().playSpeed(2000));
		assertEquals(0, new Appro322L_PlaybackClient().playSpeed(2000));
	}

	// the first recorded day of this month, 08:00 to 08:01 (recorded on CH1 of each model)
	private static String[] minute() {
		Calendar now = Calendar.getInstance();
		// Month and day are not zero padded here, unlike DAY; the day follows the
		// first-recorded-day rule of recordedDays().
		String day = now.get(Calendar.YEAR) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + ((now.get(Calendar.MONTH) + 2) % 4 != 0 ? 1 : 2);
		return new String[] { day + " 08:00", day + " 08:01" };
	}

	// a day of this month recorded from 00:00 to 01:29:59
	private static final String DAY = String.format(Locale.US, "%1$tY/%1$tm/%2$02d ", Calendar.getInstance(),
			(Calendar.getInstance().get(Calendar.MONTH) + 2) % 4 != 0 ? 1 : 2);

	// signs in, opens the DNR-202L in the grid and double taps CH1, which opens it in single view
	private void open() {
		ActivityController<UIChannelViewActivity> grid = openDevice(openList(), 0);
		// The device's first channel is the one the grid shows as CH1 of row 0.
		_channel = ((Device) Core.getCoreInstance().getProfileAt(0).getItem()).getChannels().get(0);
		View cv = find(grid.get().getWindow().getDecorView(), _channel);
		long t = SystemClock.uptimeMillis();
		// Two taps 100 ms apart, each held 50 ms, make the double tap that starts single view.
		for (int i = 0; i < 2; i++) {
			cv.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i, MotionEvent.ACTION_DOWN, 5, 5, 0));
			cv.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		}
		// nextStarted returns the intent the grid started; building the activity from it gives the
		// screen under test.
		Intent single = nextStarted(grid.get(), UIChannelViewActivity.class);
		// The grid is paused as it would be when left.
		grid.pause();
		_screen = Robolectric.buildActivity(UIChannelViewActivity.class, single).setup();
		idle(0);
	}

	private static ChannelView find(View v, Channel channel) {
		// Matches by identity of the Channel, not equality, searching depth first and returning
		// the first match, or null if none.
		if (v instanceof ChannelView && ((ChannelView) v).getChannel() == channel) {
			return (ChannelView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ChannelView found = find(((ViewGroup) v).getChildAt(i), channel);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private UIDeviceChannelViewFragment fragment() {
		// Uses the framework fragment manager of the single-view activity; valid only after
		// open().
		return (UIDeviceChannelViewFragment) _screen.get().getFragmentManager().findFragmentById(R.id.channel_view_frag);
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		return (T) _screen.get().findViewById(id);
	}

	private View openCalendar() {
		view(R.id.playback_collection).performClick();
		idle(0);
		// The calendar lives in the fragment's alertDialog, so its views are found through the
		// dialog window, not the activity.
		return fragment().alertDialog.getWindow().getDecorView();
	}

	// taps the first recorded day of the month, then turns the wheels to hh:mm once its hours are marked
	private void choose(View d, int hour, int minute) {
		Calendar now = Calendar.getInstance();
		// Same first-recorded-day rule as minute() and DAY, written with month + 1 as in
		// recordedDays().
		_day = (1 + now.get(Calendar.MONTH) + 1) % 4 != 0 ? 1 : 2;
		GridView grid = d.findViewById(R.id.gridview);
		for (int i = 0; i < grid.getCount(); i++) {
			// Cells hold day numbers as strings; every cell whose text equals _day is clicked.
			if (String.valueOf(_day).equals(grid.getAdapter().getItem(i))) {
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
			}
		}
		turn(wheel(d, R.id.wheelViewHour), hour);
		WheelView hours = wheel(d, R.id.wheelViewHour);
		// Waits until every hour row is red exactly when some minute of that hour is recorded,
		// showing the chosen day's periods have arrived before the minute is turned.
		waitFor(() -> shows(hours, h -> IntStream.range(h * 60, h * 60 + 60).anyMatch(this::recorded)));
		turn(wheel(d, R.id.wheelViewMinute), minute);
	}

	// plays the first recorded day from 08:00 for a minute (all of it recorded)
	private void play() {
		View d = openCalendar();
		choose(d, 8, 0);
		d.findViewById(R.id.btnPlay).performClick();
		// Play on a recorded minute sets _bGotTimeInfo and closes the dialog; the wait then lasts
		// until the bar first moves.
		assertTrue(UIDeviceChannelViewFragment._bGotTimeInfo);
		assertFalse(fragment().alertDialog.isShowing());
		waitFor(() -> ((SeekBar) view(R.id.media_seekbar)).getProgress() >= 1);
	}

	private static int minuteOfDay(Calendar time) {
		return time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
	}

	private static int settled(SeekBar bar) {
		// A one-second wait lets a pending step or pause take effect before the position is read.
		idle(1000);
		return bar.getProgress();
	}

	private static WheelView wheel(View d, int id) {
		return d.findViewById(id);
	}

	// drags the wheel by whole rows until item `to` is current, as a finger would
	private static void turn(WheelView w, int to) {
		// Row height from the first child, or the wheel's height shared among its children when
		// that child has no height yet.
		int row = w.getChildAt(0).getHeight() > 0 ? w.getChildAt(0).getHeight() : w.getHeight() / w.getChildCount();
		// A downward drag shows earlier items, so the drag is current minus target rows: from 0 to
		// 9 with 40-pixel rows, dy is -360, an upward drag of nine rows.
		float y = w.getHeight() / 2f, dy = (w.getCurrentItem() - to) * row;
		long t = SystemClock.uptimeMillis();
		w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 5, y + dy, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, y + dy, 0));
		idle(0);
		// The drag must land exactly on the target; overshooting or stopping short fails here.
		assertEquals(to, w.getCurrentItem());
	}

	private static List<String> texts(WheelView w) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < w.getChildCount(); i++) {
			texts.add(((TextView) w.getChildAt(i).findViewById(R.id.text)).getText().toString());
		}
		return texts;
	}

	// every item shown is red when `red` holds for it, grey otherwise
	private static boolean shows(WheelView w, IntPredicate red) {
		for (int i = 0; i < w.getChildCount(); i++) {
			TextView t = w.getChildAt(i).findViewById(R.id.text);
			// Each shown label is parsed as a number, so only wheels of numeric rows can be passed
			// here.
			if (t.getCurrentTextColor() != (red.test(Integer.parseInt(t.getText().toString())) ? Color.RED : Color.GRAY)) {
				return false;
			}
		}
		// An empty wheel returns false, so a wheel not yet filled never passes.
		return w.getChildCount() > 0;
	}

	private static List<String> markedDays(View d) {
		GridView grid = d.findViewById(R.id.gridview);
		ListAdapter adapter = grid.getAdapter();
		List<String> marked = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Builds each cell afresh with no recycled view and reads the colour the adapter gives
			// it.
			TextView cell = (TextView) adapter.getView(i, null, grid);
			if (cell.getCurrentTextColor() == Color.RED) {
				marked.add(cell.getText().toString());
			}
		}
		return marked;
	}

	// the recorder's schedule: a day is recorded when (day + month) % 4 != 0
	private static List<String> recordedDays(Calendar month) {
		List<String> days = new ArrayList<String>();
		// Example: Calendar.MONTH 0 gives month 1, so day 3 is skipped as (3 + 1) % 4 == 0, and so
		// are days 7, 11 and so on.
		for (int day = 1; day <= month.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
			if ((day + month.get(Calendar.MONTH) + 1) % 4 != 0) {
				days.add(String.valueOf(day));
			}
		}
		return days;
	}

	// the recorder's periods for CH1 on a recorded day, by minute of the day
	private boolean recorded(int minute) {
		int hour = minute / 60, m = minute % 60;
		// Recorded: 00:00 to 01:29, all of hour 3 on odd days, 07:00 to 09:44, minutes 15 to 44 of
		// hour 10 + _day % 4, 15:00 to 15:09, and 18:30 to the end of the day; with _day 2 that
		// middle period falls in hour 12.
		return minute < 90 || hour == 3 && _day % 2 == 1 || minute >= 420 && minute < 585
				|| hour == 10 + _day % 4 && m >= 15 && m < 45 || minute >= 900 && minute < 910 || minute >= 1110;
	}

	// the recorder writes its label (LIVE or PLAYBACK) at the bottom left: only PLAYBACK reaches x 175..225
	private static boolean playback(Bitmap frame) {
		// No snapshot yet counts as not playback.
		if (frame == null) {
			return false;
		}
		int bright = 0;
		// Samples 50 by 16 points placed on a 320 by 240 grid and scaled to the frame, so any
		// frame size is read at the same spots; a 640 by 480 frame starts at x 350.
		for (int x = 175; x < 225; x++) {
			for (int y = 190; y < 206; y++) {
				int c = frame.getPixel(x * frame.getWidth() / 320, y * frame.getHeight() / 240);
				// A point counts as bright when red, green and blue all exceed 200.
				bright += Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200 ? 1 : 0;
			}
		}
		// More than 20 of the 800 points must be bright.
		return bright > 20;
	}
}
