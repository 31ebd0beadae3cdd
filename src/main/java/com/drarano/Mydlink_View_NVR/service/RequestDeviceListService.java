/*
 * Bound service that loads the account's device list. getDeviceList copies the account, password,
 * token and filter, then works on a new thread: it signs in when no token is set, requests the
 * device list with the token, builds a Device and a Profile from each JSON entry that passes the
 * filter, and maps any exception to a string resource. The result goes through a main-looper
 * Handler, which adds the profiles to Core on success and then tells the listener.
 */
package com.drarano.Mydlink_View_NVR.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.drarano.Mydlink_View_NVR.Core;
import com.drarano.Mydlink_View_NVR.Profile;
import com.drarano.Mydlink_View_NVR.R;
import com.drarano.Mydlink_View_NVR.model.Device;
import com.drarano.mydlink.entity.Users;
import com.drarano.mydlink.exception.NetAccessException;
import com.drarano.mydlink.exception.SocketException;
import com.drarano.mydlink.openapi.OpenApiHttpHelper;
import com.drarano.mydlink.openapi.OpenApiPostHelper;
import com.drarano.mydlink.openapi.UserAccessTokenInvalidException;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Signs in to the cloud (or takes a given token), fetches the account's devices and adds one Profile
 * per device to Core. getDeviceList works on its own thread; the listener hears once, on the main thread.
 */
public class RequestDeviceListService extends Service {
	private final IBinder _binder = new ServiceBinder();
	/**
	 * Bound to the main looper, so results reach Core and the listener on the main thread
	 * whichever thread started the request.
	 */
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private IRequestDeviceListServiceListener _listener = null;
	private String _account = "";
	private String _password = "";
	private String _token = null;
	private String _filterID = "";

	public class ServiceBinder extends Binder {
		public RequestDeviceListService getService() {
			return RequestDeviceListService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}

	public void setListener(IRequestDeviceListServiceListener listener) {
		_listener = listener;
	}

	public void setUserInfo(String mail, String password) {
		_account = mail;
		_password = password;
		// Dropping the token makes the next request sign in with this password.
		_token = null;
	}

	// "" keeps every device, a mydlink number only that device
	public void setFilterID(String filterID) {
		_filterID = filterID;
	}

	public void setTokenInfo(String account, String token) {
		_account = account;
		// The stored password is kept, but it is not used while a token is set.
		_token = token;
	}

	public void getDeviceList() {
		// Every input is copied before the thread starts, so setter calls made afterwards do not
		// change a request already running.
		final String site = getString(R.string.api_site);
		final String account = _account;
		final String password = _password;
		final String token = _token;
		final String filterID = _filterID;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Profile> profiles = new ArrayList<Profile>();
				int error = 0;
				try {
					// Users.getCurrentUser is shared, and it is written here from the worker
					// thread.
					Users.getCurrentUser().setApiSite(site);
					Users.getCurrentUser().setAccount(account);
					String accessToken = token;
					if (accessToken == null) {
						// "" when refused or unreachable: the list request below then tells which
						List<NameValuePair> form = new ArrayList<NameValuePair>();
						form.add(new BasicNameValuePair("mail", account));
						form.add(new BasicNameValuePair("password", password));
						accessToken = OpenApiPostHelper.doPost(site + "/oauth/login", form);
					}
					// The token is URL-encoded because it goes into the query string.
					String url = site + "/device/list?access_token=" + URLEncoder.encode(accessToken, "UTF-8");
					DefaultHttpClient client = OpenApiHttpHelper.getClient(url);
					String body;
					try {
						body = OpenApiHttpHelper.getString(client, new HttpGet(url), "UTF-8");
					} finally {
						// Releases the client's connections even when reading the body throws.
						client.getConnectionManager().shutdown();
					}
					// The body must be an object with a "data" array; any other shape throws a
					// JSON exception, which ends up as UnknownError.
					JSONArray list = new JSONObject(body).getJSONArray("data");
					for (int i = 0; i < list.length(); i++) {
						JSONObject item = list.getJSONObject(i);
						// The filter is compared with mydlink_no read as a string, while the same
						// field is stored below as an int.
						if (!filterID.isEmpty() && !filterID.equals(item.getString("mydlink_no"))) {
							continue;
						}
						Device device = new Device();
						// model and password before setItem, which creates the connector
						device.setDeviceModel(item.getString("device_model"));
						device.setDevicePassword(item.getString("device_password"));
						device.setMydlinkno(item.getInt("mydlink_no"));
						device.setOnline(item.getBoolean("online"));
						device.setMac(item.getString("mac"));
						device.setLocalIP(item.getString("lan_ip"));
						device.setUpnpIP(item.getString("upnp_ip"));
						device.setDeviceInfo(new String[] { item.getString("lan_http_port"), item.getString("lan_https_port"),
								item.getString("upnp_http_port"), item.getString("upnp_https_port") });
						device.setCap(item.getInt("cap"));
						device.setSite(item.getString("site"));
						device.setInterface(item.getString("interface"));
						Profile profile = new Profile();
						// A device for which setItem fails gets no profile and is dropped without
						// an error.
						if (profile.setItem(device)) {
							profiles.add(profile);
						}
					}
				} catch (UserAccessTokenInvalidException e) {
					error = R.string.BadIdOrPassword;
				} catch (NetAccessException | SocketException e) {
					error = R.string.CannotConnectToInternet;
				} catch (Exception e) {
					e.printStackTrace();
					error = R.string.UnknownError;
				}
				final int errorID = error;
				_handler.post(new Runnable() {
					@Override
					public void run() {
						if (errorID == 0) {
							// Profiles are added even with no listener set, but only when the
							// whole request succeeded.
							Core.getCoreInstance().getProfiles().addAll(profiles);
						}
						// The listener is read when the result arrives, so one set after the
						// request started still hears it.
						if (_listener == null) {
							return;
						}
						if (errorID == 0) {
							_listener.onFinishe();
						} else {
							_listener.onError(errorID, getString(errorID));
						}
					}
				});
			}
		}).start();
	}
}
