package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.Mydlink_View_NVR.Core;
import com.drarano.Mydlink_View_NVR.MydlinkNVRActivity;
import com.drarano.Mydlink_View_NVR.ThirdParty.wheel.widget.WheelView;
import com.drarano.Mydlink_View_NVR.service.RequestDeviceListService;
import com.drarano.Mydlink_View_NVR.view.ChannelView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the phone: runs the app under Robolectric from its launcher screen (stubs/start runs it, with the
 * stand-ins in another process), reads the user's steps from standard input (see README "Start") and prints the
 * texts on screen, the toasts, the intents to other apps and the sound written after each. NATIVE graphics, so a shot
 * holds real pixels. SCREEN (an environment variable) gives Robolectric's screen qualifiers, such as large-land.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.Sound.class)
public class Host {
	private static final String COMPANION = "com.drarano.Mydlink_View_NVR.ACTION.LAUNCHER";
	// open screens, current on top, each with the request code it was started with
	private final Deque<ActivityController<?>> _screens = new ArrayDeque<>();
	private final Deque<Integer> _requests = new ArrayDeque<>();
	private int _toasts = 0;

	public static void main(String[] args) {
		List<Failure> failures = new JUnitCore().run(Host.class).getFailures();
		failures.forEach(f -> System.err.println(f.getTrace()));
		System.exit(failures.isEmpty() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		if (System.getenv("SCREEN") != null) {
			RuntimeEnvironment.setQualifiers("+" + System.getenv("SCREEN"));
		}
		step(new String[] { "start" });
		print();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; !_screens.isEmpty() && (line = in.readLine()) != null;) {
			try {
				step(line.trim().split("\\s+", 3));
				follow();
				print();
			} catch (Exception e) {
				System.out.println("! " + e);
			}
		}
	}

	private void step(String[] w) throws Exception {
		switch (w[0]) {
			case "type":
				((EditText) find(w[1])).setText(w.length > 2 ? w[2] : "");
				break;
			case "click":
				find(w[1]).performClick();
				break;
			case "row": // in the list or grid on top
				AbsListView list = (AbsListView) first(AbsListView.class);
				int row = Integer.parseInt(w[1]);
				list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
				break;
			case "wait":
				for (long end = System.currentTimeMillis() + Long.parseLong(w[1]); System.currentTimeMillis() < end;) {
					Thread.sleep(10);
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
					follow();
				}
				break;
			case "back":
				current().finish();
				break;
			case "shot":
				shot(w[1]);
				break;
			case "tap":
			case "doubletap": {
				View picture = picture(w[1]);
				long t = SystemClock.uptimeMillis();
				tap(picture, t);
				if (w[0].equals("doubletap")) {
					tap(picture, t + 120);
				}
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
				break;
			}
			case "pinch": { // the distance of two fingers goes from one number to the other
				String[] distances = w[2].split("\\s+");
				pinch(picture(w[1]), Float.parseFloat(distances[0]), Float.parseFloat(distances[1]));
				break;
			}
			case "swipe": // a finger drags the pager a page at a time
				ViewPager pager = (ViewPager) first(ViewPager.class);
				for (int n = pager.getAdapter().getCount(), page = Integer.parseInt(w[1]); n > 0 && pager.getCurrentItem() != page; n--) {
					drag(pager, pager.getCurrentItem() < page ? -1 : 1);
				}
				break;
			case "turn": { // drags the wheel by whole rows until the item is current
				WheelView wheel = (WheelView) find(w[1]);
				float y = wheel.getHeight() / 2f, dy = (wheel.getCurrentItem() - Integer.parseInt(w[2])) * wheel.getChildAt(0).getHeight();
				long t = SystemClock.uptimeMillis();
				touch(wheel, t, t, MotionEvent.ACTION_DOWN, 5, y);
				touch(wheel, t, t + 10, MotionEvent.ACTION_MOVE, 5, y + dy);
				touch(wheel, t, t + 20, MotionEvent.ACTION_UP, 5, y + dy);
				break;
			}
			case "start": // as the launcher does, as the companion app does (arg, arg2 <text>) or a screen by its class (.Name)
				Context app = RuntimeEnvironment.getApplication();
				Intent intent = w.length < 2 ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
						: w[1].startsWith(".") ? new Intent() : new Intent(COMPANION).putExtra(w[1], w.length > 2 ? w[2] : "");
				intent.setClassName(app, app.getPackageName() + (w.length > 1 && w[1].startsWith(".") ? w[1] : ".MydlinkNVRActivity"));
				// the app ends first, as the system ends it: its screens close and the devices it holds go
				for (boolean top = true; !_screens.isEmpty(); top = false) {
					ActivityController<?> screen = _screens.pop();
					_requests.pop();
					screen.get().finish();
					(top ? screen.pause().stop() : screen).destroy();
				}
				while (!Core.getCoreInstance().getProfiles().isEmpty()) {
					Core.getCoreInstance().removeProfile(Core.getCoreInstance().getProfileAt(0));
				}
				open(intent, -1);
				break;
			case "":
				break;
			default:
				System.out.println("! lines: type <id> <text> | click <id> | row <n> | wait <ms> | back | shot <name> | tap <n> | "
						+ "doubletap <n> | pinch <n> <from> <to> | swipe <page> | turn <id> <item> | start [arg|arg2 <text> | .<Screen>]");
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	// a fresh sign-in service per screen, as in AppDriver.setup
	private void open(Intent intent, int request) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), RequestDeviceListService.class),
				Robolectric.setupService(RequestDeviceListService.class).onBind(null));
		ActivityController<?> previous = _screens.peek();
		if (previous != null) {
			previous.pause();
		}
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		_screens.push(Robolectric.buildActivity(screen, intent).setup());
		_requests.push(request);
		if (previous != null) {
			previous.stop();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	// builds the screens the current one starts and closes the ones that finished
	private void follow() throws Exception {
		while (!_screens.isEmpty()) {
			ShadowActivity shadow = shadowOf(current());
			ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
			if (next != null && next.intent.getComponent() == null) { // another app's: it gets the intent, the screen stays
				System.out.println(received(next.intent));
			} else if (next != null) {
				open(next.intent, next.requestCode);
			} else if (current().isFinishing()) {
				ActivityController<?> done = _screens.pop();
				int request = _requests.pop();
				done.pause();
				if (!_screens.isEmpty()) {
					_screens.peek().restart();
					if (request >= 0) {
						shadowOf(current()).callOnActivityResult(request, shadow.getResultCode(), shadow.getResultIntent());
					}
					_screens.peek().resume();
				}
				done.stop().destroy();
				shadowOf(Looper.getMainLooper()).idle();
			} else {
				return;
			}
		}
	}

	private Activity current() {
		return (Activity) _screens.peek().get();
	}

	// the windows on screen: the current screen's, then its showing dialogs
	private List<View> windows() {
		List<View> roots = new ArrayList<>();
		roots.add(current().getWindow().getDecorView());
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Context c = d.getContext();
			while (c instanceof ContextWrapper && c != current()) {
				c = ((ContextWrapper) c).getBaseContext();
			}
			if (d.isShowing() && c == current()) {
				roots.add(d.getWindow().getDecorView());
			}
		}
		return roots;
	}

	// by id name, the app's or android's (dialog buttons: button1, button2), the top window first
	private View find(String name) {
		int id = current().getResources().getIdentifier(name, "id", current().getPackageName());
		if (id == 0) {
			id = current().getResources().getIdentifier(name, "id", "android");
		}
		List<View> roots = windows();
		for (int i = roots.size() - 1; i >= 0; i--) {
			View v = roots.get(i).findViewById(id);
			if (v != null && v.isShown()) {
				return v;
			}
		}
		throw new IllegalArgumentException("no view " + name + " on screen");
	}

	private View first(Class<?> type) {
		List<View> views = new ArrayList<>();
		for (View root : windows()) {
			collect(root, views);
		}
		for (int i = views.size() - 1; i >= 0; i--) {
			if (type.isInstance(views.get(i))) {
				return views.get(i);
			}
		}
		throw new IllegalArgumentException("no " + type.getSimpleName() + " on screen");
	}

	// the n-th channel picture in view, counted from 0
	private View picture(String n) {
		List<View> views = new ArrayList<>();
		collect(current().getWindow().getDecorView(), views);
		views.removeIf(v -> !(v instanceof ChannelView) || !v.getGlobalVisibleRect(new Rect()));
		return views.get(Integer.parseInt(n));
	}

	// one touch event through v's window, x,y per finger in v's coordinates
	private static void touch(View v, long down, long at, int action, float... xy) {
		int[] origin = new int[2];
		v.getLocationInWindow(origin);
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = origin[0] + xy[2 * i];
			coords[i].y = origin[1] + xy[2 * i + 1];
		}
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, at, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(View v, long t) {
		touch(v, t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
		touch(v, t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	private static void pinch(View v, float from, float to) {
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		long t = SystemClock.uptimeMillis();
		touch(v, t, t, MotionEvent.ACTION_DOWN, Arrays.copyOf(fingers(v, from), 2));
		touch(v, t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, fingers(v, from));
		for (int i = 1; i <= 20; i++) {
			touch(v, t, t + 10 + 5 * i, MotionEvent.ACTION_MOVE, fingers(v, from + (to - from) * i / 20));
		}
		touch(v, t, t + 120, MotionEvent.ACTION_POINTER_UP | second, fingers(v, to));
		touch(v, t, t + 130, MotionEvent.ACTION_UP, Arrays.copyOf(fingers(v, to), 2));
	}

	// two fingers on v's diagonal, the distance apart, about its middle
	private static float[] fingers(View v, float distance) {
		float w = v.getWidth(), h = v.getHeight(), d = distance / 2 / (float) Math.hypot(w, h);
		return new float[] { w / 2 - d * w, h / 2 - d * h, w / 2 + d * w, h / 2 + d * h };
	}

	// a quick drag across the middle, leftwards (-1) or rightwards (1), then the frames the pager scrolls in
	private static void drag(ViewPager pager, int direction) {
		float y = pager.getHeight() / 2f, x = pager.getWidth() / 2f, reach = pager.getWidth() / 3f;
		long t = SystemClock.uptimeMillis();
		touch(pager, t, t, MotionEvent.ACTION_DOWN, x - direction * reach, y);
		for (int i = 1; i <= 5; i++) {
			touch(pager, t, t + 10 * i, MotionEvent.ACTION_MOVE, x - direction * reach * (1 - 2 * i / 5f), y);
		}
		touch(pager, t, t + 60, MotionEvent.ACTION_UP, x + direction * reach, y);
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			pager.computeScroll();
		}
	}

	// the intent as the other app gets it
	private static String received(Intent intent) {
		StringBuilder s = new StringBuilder("intent: ").append(intent.getAction());
		if (intent.getType() != null) {
			s.append(" | type ").append(intent.getType());
		}
		if (intent.getData() != null) {
			s.append(" | data ").append(file(intent.getData()));
		}
		List<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		for (Uri uri : streams != null ? streams : List.<Uri>of()) {
			s.append(" | stream ").append(file(uri));
		}
		return s.toString();
	}

	private static String file(Uri uri) {
		return uri + " (" + new File(uri.getPath()).length() + " bytes)";
	}

	private static void collect(View v, List<View> out) {
		if (!v.isShown()) {
			return;
		}
		out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	// one line per window: "idName: text" for views with an id, [idName] for clickable ones without text
	private void print() {
		if (_screens.isEmpty()) {
			System.out.println("(no screen)");
			return;
		}
		for (View root : windows()) {
			List<View> views = new ArrayList<>();
			collect(root, views);
			StringBuilder line = new StringBuilder(root == current().getWindow().getDecorView()
					? current().getClass().getSimpleName() : "dialog").append(" |");
			for (View v : views) {
				String name = v.getId() != View.NO_ID && (v.getId() >>> 24) != 0 ? current().getResources().getResourceEntryName(v.getId()) : null;
				CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
				if (text != null && text.length() > 0) {
					line.append(' ').append(name != null ? name + ": " : "").append(text).append(" |");
				} else if (name != null && v.isClickable() && !(v instanceof ViewGroup)) {
					line.append(" [").append(name).append("] |");
				}
			}
			System.out.println(line);
		}
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; _toasts < toasts.size(); _toasts++) {
			Toast toast = toasts.get(_toasts);
			System.out.println("toast: " + (toast.getView() != null ? "[picture]"
					: ReflectionHelpers.getField(Shadow.extract(toast), "text")));
		}
		for (int i = 0; i < Sound.TRACKS.size(); i++) {
			Sound track = Sound.TRACKS.get(i);
			int samples = track._track.getPlaybackHeadPosition() + track._shorts;
			if (samples > track._printed) {
				System.out.println("sound: track " + (i + 1) + ": " + (samples - track._printed) + " samples at "
						+ track._track.getSampleRate() + " Hz");
				track._printed = samples;
			}
		}
		System.out.flush();
	}

	// the screen, then each dialog where its gravity puts it, over the dimmed screen
	private void shot(String name) throws Exception {
		View screen = current().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (View root : windows()) {
			root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
			root.layout(0, 0, root.getWidth(), root.getHeight());
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
			Rect at = new Rect(0, 0, root.getWidth(), root.getHeight());
			if (root != screen) {
				if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
					canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
				}
				Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), at);
			}
			canvas.save();
			canvas.translate(at.left, at.top);
			root.draw(canvas);
			canvas.restore();
		}
		File file = new File(System.getProperty("screens", "target/screens"), name + ".png");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}

	// counts the samples the app writes to each audio track it plays (ShadowAudioTrack drops short[] writes)
	@Implements(AudioTrack.class)
	public static class Sound extends ShadowAudioTrack {
		static final List<Sound> TRACKS = new CopyOnWriteArrayList<>();
		@RealObject
		AudioTrack _track;
		volatile int _shorts;
		int _printed;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			_shorts += size;
			return size;
		}

		@Override
		@Implementation
		protected void play() {
			super.play();
			if (!TRACKS.contains(this)) {
				TRACKS.add(this);
			}
		}
	}
}
