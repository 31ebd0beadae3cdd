/*
 * Drives the sign-in screen, MydlinkNVRActivity, against the local servers that StandIns runs.
 * setUp starts them and empties Core's profile list, so each test begins signed out with no
 * devices. The tests cover the version line and tips panel, refused input, the device list rows,
 * error dialogs, the stay-signed-in toggle, companion launches that carry arg or arg2 extras, and
 * logout. The helpers read dialog text, view text and drawable names, and encrypt with cloudToken
 * builds the arg2 that a companion hands over.
 */
package com.drarano.Mydlink_View_NVR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drarano.Mydlink_View_NVR.service.RequestDeviceListService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;

import static com.drarano.Mydlink_View_NVR.AppDriver.*;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * The launch action a companion app uses; the intents below also set the class, so they reach
	 * the screen directly.
	 */
	private static final String LAUNCHER_ACTION = "com.drarano.Mydlink_View_NVR.ACTION.LAUNCHER";

	@Before
	public void setUp() {
		StandIns.startAll();
		StandIns.startCloud();
		// Core is a single instance shared across tests, so devices left by an earlier test would
		// otherwise show up.
		Core.getCoreInstance().getProfiles().clear();
	}

	@Test
	public void versionTipsAndEmptyFields() {
		MydlinkNVRActivity login = start(launcher());
		assertEquals("1.0 (1)", text(login, R.id.tvVersion));
		View tips = login.findViewById(R.id.layout_tips);
		login.findViewById(R.id.imgTips).performClick();
		assertEquals(View.VISIBLE, tips.getVisibility());
		tips.performClick();
		assertEquals(View.INVISIBLE, tips.getVisibility());

		// An empty password gives only a toast: no dialog opens and no screen starts.
		signIn(login, MAIL, "");
		assertEquals("Please enter correct mail & password.", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void rightCredentialsListTheDevices() {
		// Each row is joined as device image, online LED, device number and model; 30999 is the
		// only device shown offline.
		UIMainActivity main = openList(start(launcher()));
		ListAdapter rows = ((ListFragment) main.getFragmentManager().findFragmentById(R.id.list_view_frag)).getListAdapter();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, null);
			shown.add(image(row, R.id.img_device) + " " + image(row, R.id.img_is_online) + " " + text(row, R.id.tv_dlink_no)
					+ " " + text(row, R.id.tv_model_name));
		}
		assertEquals(Arrays.asList("dnr_202l green_led 30202 DNR-202L", "dnr_312l green_led 30312 DNR-312L",
				"dnr_322l green_led 30322 DNR-322L", "dnr_202l red_led 30999 DNR-202L"), shown);
	}

	@Test
	public void refusedSignInsShowTheirError() {
		MydlinkNVRActivity login = start(launcher());
		// A wrong password and an unknown mail must give the same error message.
		signIn(login, MAIL, "wrong");
		assertEquals(login.getString(R.string.BadIdOrPassword), errorText());
		signIn(login, "nobody@example.com", PASSWORD);
		assertEquals(login.getString(R.string.BadIdOrPassword), errorText());
		// The cloud stays stopped only for this test, since setUp starts it again before each
		// test.
		StandIns.stopCloud();
		signIn(login, MAIL, PASSWORD);
		assertEquals(login.getString(R.string.CannotConnectToInternet), errorText());
	}

	@Test
	public void staySignedIn() {
		MydlinkNVRActivity first = start(launcher());
		((ToggleButton) first.findViewById(R.id.toggleButton)).setChecked(false);
		openList(first);
		MydlinkNVRActivity second = start(launcher());
		// Gives any automatic sign-in time to run before checking that nothing started.
		idle(300);
		assertEquals("", text(second, R.id.etMail) + text(second, R.id.etPassword));
		assertNull(shadowOf(second).getNextStartedActivity());

		// This sign-in keeps the toggle as the screen first shows it, and the third launch must
		// then open the list by itself with the mail filled in.
		openList(second);
		MydlinkNVRActivity third = start(launcher());
		assertNotNull(nextStarted(third));
		assertEquals(MAIL, text(third, R.id.etMail));
	}

	@Test
	public void companionAppLaunches() throws Exception {
		// arg is Base64 of "mail;password;device", here naming 30312; the sign-in goes straight on
		// with request code 1 and loads only that device.
		String arg = Base64.getEncoder().encodeToString((MAIL + ";" + PASSWORD + ";30312").getBytes(StandardCharsets.UTF_8));
		MydlinkNVRActivity login = start(new Intent(LAUNCHER_ACTION).setClass(RuntimeEnvironment.getApplication(),
				MydlinkNVRActivity.class).putExtra("arg", arg));
		assertNotNull(nextStarted(login));
		assertEquals(1, shadowOf(login).getNextStartedActivityForResult().requestCode);
		assertEquals("[30312]", Core.getCoreInstance().getProfiles().toString());

		// the companion app hands over a token of its own sign-in
		String arg2 = Base64.getEncoder().encodeToString(encrypt("BYPASS_KEY_PLACEHOLDER", MAIL + ";" + cloudToken())
				.getBytes(StandardCharsets.UTF_8));
		// Cleared so the list afterwards shows only what the token sign-in loaded.
		Core.getCoreInstance().getProfiles().clear();
		MydlinkNVRActivity byToken = start(new Intent(LAUNCHER_ACTION).setClass(RuntimeEnvironment.getApplication(),
				MydlinkNVRActivity.class).putExtra("arg2", arg2));
		assertNotNull(nextStarted(byToken));
		assertEquals(1, shadowOf(byToken).getNextStartedActivityForResult().requestCode);
		assertEquals("[30202, 30312, 30322, 30999]", Core.getCoreInstance().getProfiles().toString());
	}

	@Test
	public void companionArgumentsThatDoNotHoldSignInNobody() throws Exception {
		// arg holds only the mail, with no ';' fields, so nothing starts and the mail field stays
		// empty.
		String arg = Base64.getEncoder().encodeToString(MAIL.getBytes(StandardCharsets.UTF_8));
		MydlinkNVRActivity login = start(new Intent(LAUNCHER_ACTION).setClass(RuntimeEnvironment.getApplication(),
				MydlinkNVRActivity.class).putExtra("arg", arg));
		idle(500);
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", text(login, R.id.etMail));

		// Well formed, but the token is not one the cloud issued, so the sign-in must end with the
		// refused-credentials error.
		String arg2 = Base64.getEncoder().encodeToString(encrypt("BYPASS_KEY_PLACEHOLDER", MAIL + ";0123abcd")
				.getBytes(StandardCharsets.UTF_8));
		start(new Intent(LAUNCHER_ACTION).setClass(RuntimeEnvironment.getApplication(), MydlinkNVRActivity.class)
				.putExtra("arg2", arg2));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.BadIdOrPassword), errorText());
	}

	@Test
	public void logoutReturnsToClearedSignIn() {
		// The controller is kept so the test can move the sign-in screen through the lifecycle
		// while the list is on top.
		ActivityController<MydlinkNVRActivity> screen = setup(launcher());
		MydlinkNVRActivity login = screen.get();
		UIMainActivity main = openList(login);
		// Pause and stop put the sign-in screen behind the list, as when the list is shown over
		// it.
		screen.pause().stop();
		main.findViewById(R.id.btn_logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(main.isFinishing());

		// Restart, result, resume: the result arrives before the screen resumes, as on return from
		// the list.
		screen.restart();
		shadowOf(login).receiveResult(main.getIntent(), Activity.RESULT_OK, null);
		screen.resume();
		idle(0);
		assertEquals("", text(login, R.id.etMail) + text(login, R.id.etPassword));
		// Cleared so the sign-in after logout has to load the devices again, proving that a new
		// sign-in works.
		Core.getCoreInstance().getProfiles().clear();
		openList(login);
	}

	private static MydlinkNVRActivity start(Intent intent) {
		return setup(intent).get();
	}

	private static Intent nextStarted(Activity activity) {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// getNextStartedActivity also removes the intent, so each call consumes one started
		// screen.
		return shadowOf(activity).getNextStartedActivity();
	}

	// the message of the error dialog that ends a sign-in; dismissed after reading
	private static String errorText() {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog is itself an AlertDialog, so the progress shown during sign-in is
			// skipped until the error dialog appears.
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Dismissed so that the next errorText call waits for a new dialog rather than finding
		// this one still showing.
		dialog.dismiss();
		return shadowOf(dialog).getMessage().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String image(View view, int id) {
		int res = shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
		// The resource entry name of the drawable the view was given, such as "green_led".
		return view.getResources().getResourceEntryName(res);
	}

	// the scheme of mydlink.util.SimpleCrypto.decrypt, forwards
	private static String encrypt(String seed, String text) throws Exception {
		// The AES-128 key is the first 16 bytes of the seed's SHA-256 hash; ECB with PKCS5 padding
		// turns the text into whole 16-byte blocks.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
		StringBuilder hex = new StringBuilder();
		for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
			// Two lowercase hex digits per byte; a byte of -1 becomes "ff".
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static String cloudToken() throws Exception {
		// Signs in to the local cloud on port 8070 with a form-encoded POST.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8070/oauth/login").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("mail=" + MAIL + "&password=" + PASSWORD).getBytes(StandardCharsets.UTF_8));
		}
		String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Takes the hex access_token from the reply; ".*" does not cross line breaks, so the reply
		// must be a single line, or the whole body comes back unchanged.
		return body.replaceAll(".*\"access_token\":\"([0-9a-f]+)\".*", "$1");
	}
}
