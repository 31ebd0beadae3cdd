/*
 * Queries the signaling server over HTTP, one GET per call with the device's mydlink number as a
 * query parameter, and unwraps the data object. getData returns null on any failure, so both
 * public methods fail quietly: queryDeviceInfo by leaving the Device alone, and getRelayParams by
 * returning null.
 */
package com.drarano.mydlink.util;

import com.drarano.mydlink.entity.Device;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * The signaling server's device queries. Answers are {"data":{...}}.
 */
public class SignalingApiHelper {
	/**
	 * The key order fixes the index of each value in getRelayParams' result.
	 */
	private static final String[] RELAY_KEYS = { "stun1", "stun2", "relay", "did", "bid", "legacy_port", "main_port" };

	/*
	 * Fills the device's addresses, MAC, ports, capabilities, site and interface. On any failure,
	 * or without a server address, the device is left as it was.
	 */
	public static void queryDeviceInfo(String sevAddress, Device d) {
		JSONObject data = getData(sevAddress, "/device/info", d);
		if (data == null)
			return;
		try {
			// Every required key is read before any setter runs, so a missing one throws before
			// the device changes.
			String[] ports = { data.getString("lan_http_port"), data.getString("lan_https_port"),
					data.getString("upnp_http_port"), data.getString("upnp_https_port") };
			// Colons are dropped: "00:11:22:33:44:55" becomes "001122334455".
			String mac = data.getString("mac").replace(":", "");
			int cap = data.getInt("cap");
			d.setLocalIP(data.getString("lan_ip"));
			d.setUpnpIP(data.getString("upnp_ip"));
			d.setMac(mac);
			d.setDeviceInfo(ports);
			d.setCap(cap);
			// optString gives "" for an absent key, so site and interface never abort the update.
			d.setSite(data.optString("site"));
			d.setInterface(data.optString("interface"));
		} catch (Exception e) {
		}
	}

	/*
	 * stun 1, stun 2, relay address, did, bid, legacy port, main port; null on failure.
	 */
	public static String[] getRelayParams(String sevAddress, Device d) {
		JSONObject data = getData(sevAddress, "/device/relay", d);
		if (data == null)
			return null;
		String[] params = new String[RELAY_KEYS.length];
		for (int i = 0; i < params.length; i++) {
			if (!data.has(RELAY_KEYS[i]))
				return null;
			// Values become text: the number 443 gives "443", and JSON null gives "null".
			params[i] = String.valueOf(data.opt(RELAY_KEYS[i]));
		}
		return params;
	}

	private static JSONObject getData(String sevAddress, String path, Device d) {
		if (sevAddress == null)
			return null;
		String url = sevAddress + path + "?mydlink_no=" + d.getMydlinkno();
		DefaultHttpClient client = null;
		try {
			client = HttpClientHelper.getClient(url);
			return new JSONObject(HttpClientHelper.getString(client, new HttpGet(url))).getJSONObject("data");
		} catch (Exception e) {
			return null;
		} finally {
			// Shutdown runs on every path, success or failure.
			if (client != null)
				client.getConnectionManager().shutdown();
		}
	}
}
