/*
 * Login screen that signs in through a bound RequestDeviceListService and opens UIMainActivity
 * once the device list arrives. When started with the launcher action, credentials come from an
 * encrypted token extra or from a Base64 'mail;password[;filterID]' extra. Otherwise they come
 * from saved preferences. Binding is asynchronous, so automatic login starts from
 * onServiceConnected, while the token path polls for the binding on a worker thread. The service
 * answers through onError or onFinishe; both dismiss the progress dialog, then either show an
 * alert or move on to the main screen.
 */
package com.drarano.Mydlink_View_NVR;

import ___com.testActivity.SmartTool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.drarano.Mydlink_View_NVR.service.IRequestDeviceListServiceListener;
import com.drarano.Mydlink_View_NVR.service.RequestDeviceListService;
import com.drarano.mydlink.util.Base64;
import com.drarano.mydlink.util.SimpleCrypto;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

public class MydlinkNVRActivity extends Activity implements IRequestDeviceListServiceListener {
	/**
	 * Name of the SharedPreferences file. The next three constants serve both as preference keys
	 * and as saved-state keys.
	 */
	public static final String MYDLINKNVR = "MYDLINKNVR";// UserData
	public static final String USERNAME = "USERNAME";
	public static final String PASSWORD = "PASSWORD";
	public static final String AUTOLOGIN = "AUTOLOGIN";
	/**
	 * Intent action that makes onCreate read credentials from intent extras instead of
	 * preferences.
	 */
	private static final String MYDLINK_LAUNCHE_ACTION = "com.drarano.Mydlink_View_NVR.ACTION.LAUNCHER";// for Mydlink launch
	private static final String MYDLINK_BYPASS_KEY = "BYPASS_KEY_PLACEHOLDER";

	private ProgressDialog waitingDialog = null;
	private TextView tvVersion;
	private EditText etMail;
	private EditText etPwd;
	private ToggleButton tbSave;
	private Button btnLogin;
	private ImageView _imgTips;
	private RelativeLayout _layoutTips;

	/**
	 * Marked volatile so the polling worker thread sees the assignment made on the main thread.
	 */
	private volatile RequestDeviceListService requestService;// polled by the token sign-in thread
	private Intent serviceIntent = null;
	private boolean isBound = false;
	/**
	 * Set from preferences or forced by the launcher path. It is consumed once in
	 * onServiceConnected, so a later rebind does not log in again.
	 */
	private boolean isAutoLogin = false;

	SharedPreferences settings;

	/**
	 * Stays empty unless the launcher argument carries a third field.
	 */
	private String _filterID = "";
	private boolean _isFromDlinkLite = false;
	/**
	 * True when onCreate finds a retained instance. The first service connection after a
	 * configuration change then skips auto-login.
	 */
	private boolean _isRotating = false;
	private String _argDecoded = null;
	private String _argDecrypt = null;

	private ServiceConnection serviceCon = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			requestService = ((RequestDeviceListService.ServiceBinder) service).getService();
			requestService.setListener(MydlinkNVRActivity.this);

			// Auto-login runs only on a fresh start. After a rotation the flag is just cleared and
			// no login is started.
			if (isAutoLogin && !_isRotating) {
				isAutoLogin = false;
				doLogin();
			} else {
				_isRotating = false;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			requestService.setListener(null);
			requestService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		tvVersion = (TextView) findViewById(R.id.tvVersion);
		tvVersion.setText(getAppVersion(this));

		// onRetainNonConfigurationInstance always returns true, so a non-null value here means the
		// activity was recreated by a configuration change.
		Object retained = getLastNonConfigurationInstance();
		if (retained != null) {
			_isRotating = true;
		}

		// With the skip flag set, binding, preferences and view lookup are all bypassed, and the
		// login views stay null.
		if (SmartTool._bIsSkipTunnel) {
			Intent intent = new Intent(MydlinkNVRActivity.this, UIMainActivity.class);
			startActivity(intent);
		} else {
			// requestService stays null until onServiceConnected runs, which is why login is
			// deferred to that callback.
			doBindService();
			findViews();

			settings = getSharedPreferences(MYDLINKNVR, Context.MODE_PRIVATE);
			isAutoLogin = settings.getBoolean(AUTOLOGIN, false);

			String strMail = "";
			String strPwd;

			// On a launcher start, previously loaded profiles are dropped and credentials are
			// taken from the extras.
			if (getIntent().getAction().equalsIgnoreCase(MYDLINK_LAUNCHE_ACTION)) {
				_isFromDlinkLite = true;

				Core.getCoreInstance().getProfiles().clear();
				try{//Bypass message from Mydlink
					// arg2 is Base64 text that decrypts to ';'-separated fields for setTokenInfo.
					// On success the token path runs and the rest of onCreate, including the save
					// toggle, is skipped. Any exception falls through to the plain arg path below.
					String encrypt = getIntent().getStringExtra("arg2");
					if(encrypt != null){
						_argDecoded = new String( Base64.decode(encrypt));
						_argDecrypt = SimpleCrypto.decrypt(MYDLINK_BYPASS_KEY, _argDecoded);
						doLoginByToken();
						return;
					}
				}catch(Exception e){e.printStackTrace();};


				// Expects Base64 of UTF-8 'mail;password' or 'mail;password;filterID'. Any other
				// field count returns before auto-login is enabled.
				String strParam = getIntent().getStringExtra("arg");
				byte[] byteParam = Base64.decode(strParam);

				String strDecode = "";
				try {
					strDecode = new String(byteParam, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				String TokenSeparator = ";";

				String[] result = strDecode.split(TokenSeparator);
				if (result.length != 2 && result.length != 3) {
					return;
				}

				try {
					strMail = URLDecoder.decode(result[0], "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				strPwd = result[1];// not URL-decoded

				if (strMail != "" && strPwd != "") {
					etMail.setText(strMail);
					etPwd.setText(strPwd);
				}

				if (result.length == 3) {
					_filterID = result[2];
				}

				// Forces auto-login on the launcher path even when preferences disabled it.
				// onServiceConnected acts on it.
				isAutoLogin = true;
			} else {
				strMail = settings.getString(USERNAME, "");
				strPwd = settings.getString(PASSWORD, "");

				if (strMail != "" && strPwd != "") {
					etMail.setText(strMail);
					etPwd.setText(strPwd);
				}
			}

			// The save toggle defaults to on. onRestoreInstanceState may later restore the user's
			// earlier choice.
			tbSave.setChecked(true);
		}
	}

	// Back key is ignored on the login screen
	@Override
	public void onBackPressed() {
	}

	/**
	 * Runs after onCreate, so it overwrites the values filled from preferences or extras with what
	 * the user had typed.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(USERNAME)) {
				etMail.setText(savedInstanceState.getString(USERNAME));
			}
			if (savedInstanceState.containsKey(PASSWORD)) {
				etPwd.setText(savedInstanceState.getString(PASSWORD));
			}
			if (savedInstanceState.containsKey("SAVE")) {
				tbSave.setChecked(savedInstanceState.getBoolean("SAVE"));
			}
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Any non-null value would do; it only marks the recreation as a configuration change for
	 * onCreate.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (etMail != null) {
			outState.putString(USERNAME, etMail.getText().toString());
		}
		if (etPwd != null) {
			outState.putString(PASSWORD, etPwd.getText().toString());
		}
		if (tbSave != null) {
			outState.putBoolean("SAVE", tbSave.isChecked());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		doBindService();
	}

	/**
	 * Unbinding on every pause and rebinding in onResume means onServiceConnected, and with it the
	 * auto-login check, runs on each return to this screen.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		doUnbindService();

		if (waitingDialog != null) {
			waitingDialog.dismiss();
		}


	}

	private void findViews() {
		etMail = (EditText) findViewById(R.id.etMail);
		etPwd = (EditText) findViewById(R.id.etPassword);
		tbSave = (ToggleButton) findViewById(R.id.toggleButton);
		btnLogin = (Button) findViewById(R.id.button_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears profiles left from any previous sign-in before a new one.
				Core.getCoreInstance().getProfiles().clear();

				if (!etMail.getText().toString().isEmpty() && !etPwd.getText().toString().isEmpty()) {
					if (serviceIntent != null) {
						stopService(serviceIntent);
						serviceIntent = null;
					}

					// When checked, stores the credentials and enables auto-login for the next
					// start. When unchecked, blanks both and disables it.
					if (tbSave.isChecked()) {
						settings.edit().putString(USERNAME, etMail.getText().toString())
										.putString(PASSWORD, etPwd.getText().toString())
										.commit();
						settings.edit().putBoolean(AUTOLOGIN, true).commit();
					} else {
						settings.edit().putString(USERNAME, "")
										.putString(PASSWORD, "")
										.commit();
						settings.edit().putBoolean(AUTOLOGIN, false).commit();
					}

					if (SmartTool._bIsSkipTunnel) {
						Intent intent = new Intent(MydlinkNVRActivity.this, UIMainActivity.class);
						startActivity(intent);
					} else {
						doLogin();
					}
				} else {
					Toast toast = Toast.makeText(MydlinkNVRActivity.this, "Please enter correct mail & password.",
									Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
			}
		});
		// The tips icon shows the overlay, and tapping the overlay itself hides it again.
		_imgTips = (ImageView)findViewById(R.id.imgTips);
		_imgTips.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				_layoutTips.setVisibility(View.VISIBLE);
			}
		});
		_layoutTips = (RelativeLayout)findViewById(R.id.layout_tips);
		_layoutTips.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				_layoutTips.setVisibility(View.INVISIBLE);
			}
		});

		// The long press sets the skip flag, so the next login tap goes straight to
		// UIMainActivity. Returning false leaves the long press unconsumed, so the normal click
		// can still fire.
		if (SmartTool._debugMode) {
			btnLogin.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					SmartTool._bIsSkipTunnel = true;

					Toast.makeText(MydlinkNVRActivity.this, "You are entering debug mode.", Toast.LENGTH_LONG).show();
					return false;
				}
			});
		}
	}

	/**
	 * Requires requestService to be bound. The result arrives later through onError or onFinishe.
	 * If either field is empty, nothing happens and no dialog is shown.
	 */
	void doLogin() {
		if (!etMail.getText().toString().isEmpty() && !etPwd.getText().toString().isEmpty()) {
			waitingDialog = ProgressDialog.show(this, "", "Loading...Please wait...", true);
			requestService.setUserInfo(etMail.getText().toString(), etPwd.getText().toString());
			requestService.setFilterID(_filterID);// filter out other devices
			requestService.getDeviceList();
		}
	}

	/**
	 * The decrypted text needs at least two ';'-separated fields. Otherwise no dialog is shown and
	 * no request is made.
	 */
	void doLoginByToken() {
		final String[] bypassData = _argDecrypt.split(";");
		if(bypassData.length >= 2){
			waitingDialog = ProgressDialog.show(this, "", "Loading...Please wait...", true);
			// The worker polls every 10 ms because onCreate starts it before the bind completes.
			// The service calls then run off the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// wait until the service is bound
					while (requestService == null) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					requestService.setTokenInfo(bypassData[0],bypassData[1]);
					requestService.getDeviceList();
				}
			}).start();
		}
	}

	/**
	 * isBound prevents a second bind. bindService's return value records whether a connection was
	 * requested.
	 */
	void doBindService() {
		if (!isBound) {
			Intent serviceIntent = new Intent(MydlinkNVRActivity.this, RequestDeviceListService.class);
			isBound = bindService(serviceIntent, serviceCon, Context.BIND_AUTO_CREATE);
		}
	}

	void doUnbindService() {
		if (isBound) {
			unbindService(serviceCon);
			isBound = false;
		}
	}

	/**
	 * Can be called from a worker thread, since the dialog is built on the UI thread through
	 * runOnUiThread.
	 */
	public void showErrorMessage(String msg) {
		final String _msg = msg;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MydlinkNVRActivity.this);
				builder.setTitle(R.string.error);
				builder.setMessage(_msg);
				builder.setCancelable(true);

				DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				};

				builder.setNeutralButton("OK", okClick);

				builder.show();
			}
		});
	}

	// implements IRequestDeviceListServiceListener
	@Override
	public void onError(int id, String msg) {
		// Closes the dialog opened by doLogin or doLoginByToken before the alert is shown.
		waitingDialog.dismiss();
		showErrorMessage(msg);
	}

	@Override
	public void onFinishe() {
		// Unbinds before leaving; onResume binds again when this screen returns.
		doUnbindService();
		waitingDialog.dismiss();

		Intent intent = new Intent(MydlinkNVRActivity.this, UIMainActivity.class);
		// Request code 1 marks a launcher start, so onActivityResult closes this screen
		// afterwards.
		startActivityForResult(intent, _isFromDlinkLite ? 1 : 0);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Clears the fields on any return from the main screen. After a launcher start (request
		// code 1), the login screen also finishes.
		etMail.setText("");
		etPwd.setText("");
		
		if (requestCode == 1) {
			finish();
		}
	}

    /**
     * Formats 'versionName (versionCode)', for example '1.2 (5)', and returns an empty string if
     * the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String app_ver = "";
        try {
            app_ver = String.format(Locale.US, "%s (%d)",
                    packageManager.getPackageInfo(context.getPackageName(), 0).versionName,
                    packageManager.getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // ignore this exception, if we can't figure out the version name
            // we'll just not display it
        }
        return app_ver;
    }
}
