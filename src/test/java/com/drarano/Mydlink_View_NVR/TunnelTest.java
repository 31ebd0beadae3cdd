/*
 * Opens devices from the signed-in list and checks where each one ends up reachable: 30202 on its
 * LAN address, 30312 on its UPnP port, and 30322 only through a relay on a local port of 50000 or
 * more. open taps a row, waits for the channel screen and returns that row's Device, whose
 * reachable address must not be empty. Other tests check that an offline row is ignored, that a
 * stopped relay gives a connect error, that a port mapping added before a proxy starts still gets
 * through, and that the relay tunnel is released when another device is opened or the list screen
 * is rebuilt.
 */
package com.drarano.Mydlink_View_NVR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.drarano.Mydlink_View_NVR.model.Device;
import com.drarano.Mydlink_View_NVR.service.RequestDeviceListService;
import com.drarano.mydlink.proxy.ProxyServer;
import com.drarano.mydlink.tunnel.Tunnel;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandIns;

import static com.drarano.Mydlink_View_NVR.AppDriver.*;

// Opening a device from the list: LOCAL 30202 (row 0), REMOTE 30312 (row 1), RELAY 30322 (row 2).
@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
	private UIMainActivity _main;

	@Before
	public void setUp() {
		_main = AppDriver.openList();
	}

	@Test
	public void lanAddressAnswers() {
		Device device = open(0);
		assertEquals("127.0.0.1:18202", device._reachableIP + ":" + device._reachablePort);
		// Playback profile 0 goes with a direct LAN address; the relayed device below gives 1.
		assertEquals(0, Core.getCoreInstance().getPlaybackProfile());
	}

	@Test
	public void tappingAnOfflineDeviceDoesNothing() {
		// The dialog that was latest before the tap must still be latest after 3.5 seconds, so
		// tapping the offline row opened no dialog.
		AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
		tapRow(_main, 3);
		idle(3500);
		assertEquals(signIn, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(_main).getNextStartedActivity());
	}

	@Test
	public void upnpAddressAnswersWhenLanPortIsClosed() {
		Device device = open(1);
		assertEquals("127.0.0.1:18312", device._reachableIP + ":" + device._reachablePort);
	}

	@Test
	public void onlyTheRelayReaches() throws Exception {
		Device device = open(2);
		assertEquals("127.0.0.1", device._reachableIP);
		// A relay is reached through a local port of 50000 or more.
		assertTrue(device._reachablePort >= 50000);
		assertEquals(1, Core.getCoreInstance().getPlaybackProfile());
		// A login with 30322's credentials through that port must answer "login=1", proving that
		// traffic reaches the recorder.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + device._reachablePort + "/config/login")
				.openConnection();
		c.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("admin:pw322".getBytes(StandardCharsets.UTF_8)));
		assertEquals("login=1", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
	}

	@Test
	public void aPortMappedBeforeTheProxyRunsIsCarried() throws Exception {
		// The tunnel is opened and started before any proxy exists, which is the case under test.
		Tunnel tunnel = new Tunnel("127.0.0.1", 8071, "early");
		assertTrue(tunnel.open("30322"));
		tunnel.start();
		com.drarano.mydlink.entity.Device device = new com.drarano.mydlink.entity.Device();
		device.setDeviceInfo(new String[] { "18322", "443", "18322", "443" });
		ProxyServer proxy = new ProxyServer(tunnel, device);
		// The mapping for port 18322 is added before startProxy, and getServicePort must still
		// give a working local port for it.
		proxy.addPortMapping(18322, true, 2);
		proxy.startProxy();
		try {
			URLConnection c = new URL("http://127.0.0.1:" + proxy.getServicePort(18322) + "/common/info.cgi").openConnection();
			// A stalled tunnel fails the read after five seconds instead of hanging the test.
			c.setReadTimeout(5000);
			assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("macaddr=AA:BB:CC:00:03:22"));
		} finally {
			// Both are closed even if the assertion fails, so their ports do not stay bound for
			// later tests.
			tunnel.close();
			proxy.closeProxy();
		}
	}

	@Test
	public void nothingReachesShowsConnectError() {
		// With the relay down, 30322 has no route left; the relay is started again in finally
		// because later tests need it.
		StandIns.stopRelay();
		try {
			tapRow(_main, 2);
			waitFor(() -> {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && !(d instanceof ProgressDialog);
			});
			assertEquals("Connect error: 2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			StandIns.startRelay();
		}
	}

	@Test
	public void choosingAnotherDeviceStopsTheRelayTunnel() throws Exception {
		Device relayed = open(2);
		int port = relayed._reachablePort;
		String bid = relayed.getSystemConfig(0).getMyBid();
		assertTrue(bid.matches("[0-9a-f]+"));
		open(0);
		// the 30202's own relay attempt may bind the freed port until its LAN address wins
		assertReleased(port, bid);
	}

	@Test
	public void aListScreenMadeAgainStopsTheTunnelOfTheOldOne() throws Exception {
		Device relayed = open(2);
		int port = relayed._reachablePort;
		String bid = relayed.getSystemConfig(0).getMyBid();
		Robolectric.buildActivity(UIMainActivity.class).setup(); // as after a rotation
		assertReleased(port, bid);
	}

	// the relay tunnel's local port closes and its key is released: the cloud no longer knows the bid
	private static void assertReleased(int port, String bid) throws IOException {
		// The port counts as released once a connection to it is refused; until then each
		// successful connect is closed and the wait goes on.
		waitFor(() -> {
			try {
				new Socket("127.0.0.1", port).close();
				return false;
			} catch (IOException e) {
				return true;
			}
		});
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8070/8D/tssm/tssmc.php?bid=" + bid
				+ "&did=30322").openConnection();
		// The cloud answers 404 once the bid has been given up.
		assertEquals(404, c.getResponseCode());
	}

	// clicks a row and waits until the channel screen is started for it
	private Device open(int row) {
		tapRow(_main, row);
		nextStarted(_main, UIChannelViewActivity.class);
		Device device = (Device) Core.getCoreInstance().getProfileAt(row).getItem();
		// An empty reachable IP would mean the device was never reached.
		assertNotEquals("", device._reachableIP);
		return device;
	}
}
