/*
 * Opens the channel screen of 30202 and, before each test, waits until all four of its channels
 * hold a snapshot; the screen is paused afterwards to stop its live stream. The photo test clicks
 * the photo button and checks that four files and four toasts appear, with each file matching its
 * channel's frame in size and background colour. The mail test checks that a multi-file send
 * intent carries four non-empty files. The help test checks that the raw help PDF overwrites an
 * older copy and is opened for viewing. finishTasks waits until the buttons' AsyncTasks and their
 * results have run.
 */
package com.drarano.Mydlink_View_NVR;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.drarano.Mydlink_View_NVR.model.Channel;
import com.drarano.Mydlink_View_NVR.service.PhotoEmailTask;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.drarano.Mydlink_View_NVR.AppDriver.*;

// The action-bar photo, mail and help buttons of the channel screen of 30202 (DNR-202L, 4 channels).
@RunWith(RobolectricTestRunner.class)
public class SnapshotHelpTest {
	private ActivityController<UIChannelViewActivity> _controller;
	private UIChannelViewActivity _screen;
	private List<Channel> _channels;

	@Before
	public void setUp() {
		_controller = openDevice(openList(), 0);
		_screen = _controller.get();
		_channels = ((UIDeviceChannelViewPager) _screen.findViewById(R.id.dv_snap)).getDevice().getChannels();
		// The photo and mail buttons need a frame from every channel, so the tests only start once
		// all four exist.
		waitFor(() -> _channels.stream().allMatch(ch -> ch.snapshot() != null));
	}

	// only one live stream runs in the app: leaving the screen stops it
	@After
	public void tearDown() {
		_controller.pause();
	}

	@Test
	public void photoSavesEveryChannelsFrame() {
		_screen.findViewById(R.id.btn_actionbar_photo).performClick();
		finishTasks();
		File[] files = new File(Environment.getExternalStorageDirectory(), PhotoEmailTask.FOLDER).listFiles();
		assertEquals(4, files.length);
		assertEquals(4, ShadowToast.shownToastCount());
		for (File file : files) {
			Bitmap saved = BitmapFactory.decodeFile(file.getPath());
			// The third character of the file name is the channel number counted from '1'; a '3'
			// there maps to list index 2.
			Bitmap frame = _channels.get(file.getName().charAt(2) - '1').snapshot();
			assertEquals(frame.getWidth() + "x" + frame.getHeight(), saved.getWidth() + "x" + saved.getHeight());
			// the channel's background colour, away from the drawn text and marks
			int x = frame.getWidth() * 9 / 10, y = frame.getHeight() * 2 / 5, a = frame.getPixel(x, y), b = saved.getPixel(x, y);
			for (int shift = 0; shift < 24; shift += 8)
				assertTrue(file.getName(), Math.abs((a >> shift & 255) - (b >> shift & 255)) < 24);
		}
	}

	@Test
	public void mailAttachesTheSavedFiles() {
		_screen.findViewById(R.id.btn_actionbar_mail).performClick();
		finishTasks();
		Intent mail = shadowOf(_screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(4, files.size());
		for (Uri uri : files)
			assertTrue(uri.toString(), new File(uri.getPath()).length() > 0);
	}

	@Test
	public void helpWritesThePdfAndOpensIt() throws Exception {
		// Robolectric does not provide /mnt/sdcard; an old copy must be replaced
		File pdf = new File("/mnt/sdcard/helpme.pdf");
		pdf.getParentFile().mkdirs();
		// Writing "old" first means the byte comparison proves the help button overwrote the file.
		Files.write(pdf.toPath(), "old".getBytes());
		_screen.findViewById(R.id.btn_actionbar_help).performClick();
		assertArrayEquals(_screen.getResources().openRawResource(R.raw.helpme).readAllBytes(), Files.readAllBytes(pdf.toPath()));
		Intent view = shadowOf(_screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(pdf), view.getData());
		assertEquals("application/pdf", view.getType());
	}

	// the buttons' AsyncTasks run one after another: a marker after them runs once each has posted its result
	private static void finishTasks() {
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		// waitFor polls until the marker has run on the executor's thread.
		waitFor(done::get);
		// Then runs the results the tasks posted to the main looper.
		idle(0);
	}
}
