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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.Mydlink_View_NVR.MydlinkNVRActivity;
import com.drarano.Mydlink_View_NVR.service.RequestDeviceListService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stands in for the phone: runs the app under Robolectric from its launcher screen (stubs/start runs it, with the
 * stand-ins in another process), reads the user's steps from standard input (type, click, row, wait, back, shot; see
 * README "Start") and prints the texts on screen after each. NATIVE graphics, so a shot holds real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {
	// open screens, current on top, each with the request code it was started with
	private final Deque<ActivityController<?>> _screens = new ArrayDeque<>();
	private final Deque<Integer> _requests = new ArrayDeque<>();

	public static void main(String[] args) {
		List<Failure> failures = new JUnitCore().run(Host.class).getFailures();
		failures.forEach(f -> System.err.println(f.getTrace()));
		System.exit(failures.isEmpty() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MydlinkNVRActivity.class);
		open(launcher, -1);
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
			case "row":
				ListView list = (ListView) first(ListView.class);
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
			case "":
				break;
			default:
				System.out.println("! lines: type <id> <text> | click <id> | row <n> | wait <ms> | back | shot <name>");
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
			if (next != null) {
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
		System.out.flush();
	}

	private void shot(String name) throws Exception {
		View root = current().getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(System.getProperty("screens", "target/screens"), name + ".png");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}
}
