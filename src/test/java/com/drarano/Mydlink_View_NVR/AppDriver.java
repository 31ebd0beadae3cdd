/*
 * Test helpers that walk the app as a user would. setup builds the launcher activity with the
 * device-list service bound, openList signs in and builds the list screen the login started, and
 * openDevice taps a row and builds the channel screen. Robolectric does not launch started
 * activities, so nextStarted reads each Intent off the shadow and the caller builds that screen
 * itself. idle and waitFor interleave real sleeps, which give background threads time, with
 * draining of the main looper.
 */
package com.drarano.Mydlink_View_NVR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.drarano.Mydlink_View_NVR.model.DeviceConnector;
import com.drarano.Mydlink_View_NVR.model.IPlaybackStatusListener;
import com.drarano.Mydlink_View_NVR.model.IStreamSourceListener;
import com.drarano.Mydlink_View_NVR.service.RequestDeviceListService;
import com.drarano.Mydlink_View_NVR.sources.ApproClientDefines.ApproMediaPlayStatus;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StandIns;

// Drives the app from its launcher screen against the stand-ins, as a user would.
public class AppDriver {
	public static final String MAIL = "user@example.com";
	public static final String PASSWORD = "user123";

	public static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MydlinkNVRActivity.class);
	}

	// a fresh service per screen, as Android makes one after the previous screen unbound
	public static ActivityController<MydlinkNVRActivity> setup(Intent intent) {
		StandIns.startAll();
		// The service's binder is registered up front, so the activity's bindService reaches a
		// freshly set-up RequestDeviceListService.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), RequestDeviceListService.class),
				Robolectric.setupService(RequestDeviceListService.class).onBind(null));
		ActivityController<MydlinkNVRActivity> controller = Robolectric.buildActivity(MydlinkNVRActivity.class, intent).setup();
		// Runs the main-looper work the activity posted while being set up.
		idle(0);
		return controller;
	}

	public static void signIn(MydlinkNVRActivity login, String mail, String password) {
		((EditText) login.findViewById(R.id.etMail)).setText(mail);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		login.findViewById(R.id.button_login).performClick();
	}

	// signs in with the right account and builds the device list screen it starts
	public static UIMainActivity openList(MydlinkNVRActivity login) {
		// the streams of an earlier test stop, as the end of its process would stop them
		for (Profile profile : Core.getCoreInstance().getProfiles()) {
			((com.drarano.Mydlink_View_NVR.model.Device) profile.getItem()).Deactivate();
		}
		// Core's singleton outlives a test, so its profiles are cleared as well before signing in
		// again.
		Core.getCoreInstance().getProfiles().clear();
		signIn(login, MAIL, PASSWORD);
		return Robolectric.buildActivity(UIMainActivity.class, nextStarted(login, UIMainActivity.class)).setup().get();
	}

	public static UIMainActivity openList() {
		return openList(setup(launcher()).get());
	}

	// taps a row of the device list; the list ignores taps within a second of the last one or of onResume
	public static void tapRow(UIMainActivity main, int row) {
		// 1100 ms clears the one-second guard with 100 ms to spare.
		idle(1100);
		ListView list = ((ListFragment) main.getFragmentManager().findFragmentById(R.id.list_view_frag)).getListView();
		// Position and id are both row, and the row's view comes fresh from the adapter.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	// taps a device and builds the channel screen that its tunnel opens
	public static ActivityController<UIChannelViewActivity> openDevice(UIMainActivity main, int row) {
		tapRow(main, row);
		ActivityController<UIChannelViewActivity> screen = Robolectric.buildActivity(UIChannelViewActivity.class,
				nextStarted(main, UIChannelViewActivity.class)).setup();
		idle(0);
		return screen;
	}

	public static Intent nextStarted(Activity activity, Class<?> screen) {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// peek only waits; getNextStartedActivity then consumes the Intent, so the next call sees
		// the following one.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	// records the status calls a connector makes to its listener, each as "name arg arg"
	public static List<String> listen(DeviceConnector connector) {
		List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		connector.setConnectorListener((IPlaybackStatusListener) Proxy.newProxyInstance(
				IPlaybackStatusListener.class.getClassLoader(), new Class<?>[] { IPlaybackStatusListener.class },
				(proxy, method, args) -> {
					StringBuilder call = new StringBuilder(method.getName());
					// A method without arguments gets null args and is recorded as its bare name;
					// tests see entries like "onLiveStartPlayFail -1
					// DeviceConnectorError_Too_Many_Users".
					for (int i = 0; args != null && i < args.length; i++)
						call.append(' ').append(args[i]);
					calls.add(call.toString());
					// Returning null is valid only for listener methods that return void or an
					// object.
					return null;
				}));
		return calls;
	}

	public static void waitFor(Supplier<Boolean> done) {
		// Gives the condition 20 seconds of real time, checking about every 10 ms and draining the
		// looper in between.
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.get()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			idle(10);
		}
	}

	// what a stream client hands its connector: frames and play statuses
	public static class Heard implements IStreamSourceListener {
		/**
		 * Atomic and copy-on-write because stream threads report while the test thread reads.
		 */
		public final AtomicInteger frames = new AtomicInteger();
		public final List<ApproMediaPlayStatus> statuses = new CopyOnWriteArrayList<ApproMediaPlayStatus>();

		public void onReceiveData(byte[] data, byte[] header, boolean audio) {
			frames.incrementAndGet();
		}

		public void onReceiveSegment(Bitmap segment) {
		}

		public void onError() {
		}

		public void onFinish() {
		}

		public void mediaPlayRequestStatus(int channel, String date, String time, ApproMediaPlayStatus status) {
			statuses.add(status);
		}
	}

	// a field of o, declared by its class or a superclass
	public static Object field(Object o, String name) {
		// The search runs from the runtime class upward, so a subclass field hides a superclass
		// field of the same name.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// on to the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	public static void idle(long millis) {
		try {
			// The sleep gives background threads real time; the idle then runs whatever they
			// posted to the main looper.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
