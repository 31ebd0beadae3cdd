/*
 * Runs the main screen: a list of device profiles taken from the shared Core, and, in layouts that
 * include it, a channel grid fragment with action bar buttons. Picking an online device either
 * activates it directly (tunnel skipped) or starts a tunnel on a background thread. When the
 * tunnel is ready, onTunnelState fills in the device's reachable address and port and then shows
 * the channels. The selected device index and the TunnelWorker are static, so they outlive a
 * recreated activity, and onCreate reloads the selection from that index. The channel buttons take
 * snapshots, send mail, switch stretch mode or open a bundled help PDF for the device shown in the
 * pager.
 */
package com.drarano.Mydlink_View_NVR;

import ___com.testActivity.LogEx;
import ___com.testActivity.SmartTool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.Mydlink_View_NVR.model.Channel;
import com.drarano.Mydlink_View_NVR.service.FileUtils;
import com.drarano.Mydlink_View_NVR.service.PhotoEmailTask;
import com.drarano.Mydlink_View_NVR.view.ChannelView;
import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.entity.Users;
import com.drarano.mydlink.util.ConnectionMode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registered as the TunnelWorker's listener, so connection results for the selected device arrive
 * through onTunnelState.
 */
public class UIMainActivity extends Activity implements TunnelWorker.OnTunnelWorkerListener
{
	private final static String TAG = "UIMainActivity";
	
	/**
	 * Static, so a recreated activity still knows the selection. A value of -1 means nothing has
	 * been picked yet; onCreate then hides the action bar icons. Otherwise onCreate reloads that
	 * position into the channel fragment.
	 */
	private static int _currentDeviceIdx = -1;
	private static int _currentChannelIdx = -1;
	private static Device _tunnelDevice;
	/**
	 * One worker is shared by all instances. onCreate replaces it whenever tunnels are in use.
	 */
	private static TunnelWorker _tunnelWorker;
	
	@Override
	public void onTunnelState(Device device, TunnelWorker.TunnelConnState state, TunnelWorker.TunnelConnType type, TunnelWorker.TunnelErrorCode error)
	{
		// On error the progress dialog is closed and the error's ordinal is shown, because the
		// enum has no text of its own here.
		if (state == TunnelWorker.TunnelConnState.TUNNEL_CONN_STATE_ERROR) {
			LogEx.e(TAG, "Connect error: " + error.ordinal());
			waitingDialog.dismiss();
			showTunnelErrorMsg("Connect error: " + error.ordinal());
			
		} else if (state == TunnelWorker.TunnelConnState.TUNNEL_CONN_STATE_CLOSED) {
			// The _device field is the app's model Device chosen in updateChannelViewFragment, not
			// the tunnel entity passed in as device.
			if (_device != null) {
				_device.Deactivate();
			}
			
		} else if (state == TunnelWorker.TunnelConnState.TUNNEL_CONN_STATE_READY) {
			// Each connection type takes the HTTP tunnel port but a different host: the entity's
			// local IP, its UPnP IP, or the loopback address for relay, where requests go to the
			// tunnel port on the phone itself. Relay also selects playback profile 1 instead of 0.
			switch (type) {
				case TUNNEL_CONN_TYPE_LOCAL:
					_device._reachableIP = device.getLocalIP();
					_device._reachablePort = _tunnelWorker.getTunnel(TunnelWorker.TunnelServcType.TUNNEL_SERVC_TYPE_HTTP);
					_system.setPlaybackProfile(0);
					break;
					
				case TUNNEL_CONN_TYPE_REMOTE:
					_device._reachableIP = device.getUpnpIP();
					_device._reachablePort = _tunnelWorker.getTunnel(TunnelWorker.TunnelServcType.TUNNEL_SERVC_TYPE_HTTP);
					_system.setPlaybackProfile(0);
					break;
					
				case TUNNEL_CONN_TYPE_RELAY:
					_device._reachableIP = "127.0.0.1";
					_device._reachablePort = _tunnelWorker.getTunnel(TunnelWorker.TunnelServcType.TUNNEL_SERVC_TYPE_HTTP);
					_system.setPlaybackProfile(1);
					break;
			}

			// The model device is activated only once its address and port are set. In a
			// single-pane layout the whole device then opens in UIChannelViewActivity in
			// multi-view mode.
			_device.Activate();
			if (waitingDialog != null) {
				waitingDialog.dismiss();
			}
			 if (_channelFragment == null) {
				 Intent intent = new Intent(this, UIChannelViewActivity.class);
				 intent.putExtra("PARAM_INT_DEVICE_ID", _currentDeviceIdx);
				 intent.putExtra("SINGLE_VIEW_MODE", false);
				 startActivityForResult(intent, 0);
			 }
		}
	}

	@Override
	public void onDeviceInfo(Device device)
	{
	}
	
	private final List<Device> _tunnelDeviceList = new ArrayList<Device>();
	private HashMap<Integer, ConnectionMode> _tunnelHashMap = new HashMap<Integer, ConnectionMode>();
	
	private ImageButton _btnLogout, _btnCallList, _btnSwitching, _btnMail, _btnPhoto, _btnHelp;
	private TextView _tvActionbarText;
	
	/**
	 * Left empty, so the back key does nothing. The screen closes only through the logout dialog
	 * or a RESULT_FIRST_USER result from the channel activity.
	 */
	@Override
	public void onBackPressed()
	{
	}
	
	private Core _system = null;
	/**
	 * The model device now selected. It is deactivated before another one replaces it.
	 */
	private com.drarano.Mydlink_View_NVR.model.Device _device = null;
	private ListFragment _listFragment = null;
	private UIDeviceChannelViewFragment _channelFragment = null;
	private UIDeviceListFragment.ConnectionAdapter<Profile> _adapterListFragment = null;
	/**
	 * Time of the last accepted list click. onResume resets it, so taps in the first second after
	 * resuming are ignored.
	 */
	private long _clickTime = System.currentTimeMillis();
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		   
		// The profile list lives in the Core singleton, and the device indices put into intents
		// are positions in that list.
		_system = Core.getCoreInstance();
		
		_tunnelHashMap.clear();
		
		// Debug mode without tunnel: fill the list with test devices
		if (SmartTool._bIsSkipTunnel && _system.getProfiles().size() == 0) {
			
			String _model_name[] = { "DNR-322LB", "DNR-202L", "DNR-312L", "DNR-312L"};
			String _ip_addr[] = { "203.0.113.10", "172.16.1.128", "", "172.16.1.92"};
			String _paswd[] = { "" , "PASSWORD_PLACEHOLDER", "PASSWORD_PLACEHOLDER", "PASSWORD_PLACEHOLDER"};
			
			// Starting value that increases for each test device, so every test profile gets its
			// own number.
			int nTestName = 44442803;
			for (int i = 0; i < _model_name.length; i++) {
				Profile profile = new Profile();
				com.drarano.Mydlink_View_NVR.model.Device device = new com.drarano.Mydlink_View_NVR.model.Device();

				device.setDeviceModel(_model_name[i]);
				device.setDeviceName(nTestName +"1");
				device.setOnline(! _ip_addr[i].equalsIgnoreCase(""));
				device.setDeviceName("admin");
				device.setDevicePassword(_paswd[i]);
				device.setMydlinkno(nTestName++);
				device._reachableIP = _ip_addr[i];
				device._reachablePort = 80;
				profile.setItem(device);
				_system.addProfile(profile);
			}
		}
		else {
			// The tunnel worker is created only when tunnels are not skipped. Its callbacks come
			// back to this activity; the worker of an earlier instance stops and forgets it.
			if (_tunnelWorker != null) {
				_tunnelWorker.removeTunnelWorkerListener(null);
				_tunnelWorker.stopTunnel(false);
			}
			// The new worker takes its server address from the logged-in user's API site before it
			// starts listening.
			_tunnelWorker = new TunnelWorker();
			_tunnelWorker.setSevAddress(Users.getCurrentUser().getApiSite());
			_tunnelWorker.addTunnelWorkerListener(this);
		}
		
		_adapterListFragment = 
			new UIDeviceListFragment.ConnectionAdapter<Profile>(this,
					R.layout.device_list_detail,
					R.id.tv_dlink_no,
					_system.getProfiles());
		
		_adapterListFragment.setNotifyOnChange(true);
		
        setContentView(R.layout.main);
        
		// The fragments exist only after setContentView inflates the main layout, so these lookups
		// must come after it.
		_listFragment = (ListFragment)getFragmentManager().findFragmentById(R.id.list_view_frag);
		
		_listFragment.setListAdapter(_adapterListFragment);
		
		_listFragment.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
			}
		});
		
		_listFragment.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int nPosition, long id)
			{
				// Debounce: with the last accepted click at t=0, a tap at 600 ms is dropped and a
				// tap at 1000 ms is accepted. Only accepted taps move _clickTime forward. The
				// index is stored before the update, because the tunnel callback reads it later.
				long nowTime = System.currentTimeMillis();
				if ((nowTime - _clickTime) >= 1000L)
				{
					_clickTime = nowTime;
					_currentDeviceIdx = nPosition;
					// Icons appear only when the device was taken and the layout has the channel
					// fragment.
					if (updateChannelViewFragment(nPosition) == true) {
						if (_channelFragment != null) {
							showActionbarIcons(true);
						}
					}
				}
			}
		});
	    
	    
		// The logout button sits inside the list fragment's view. Yes closes the activity; No only
		// closes the dialog.
		_btnLogout = (ImageButton)_listFragment.getView().findViewById(R.id.btn_logout);
		_btnLogout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(UIMainActivity.this);
				builder.setTitle(R.string.LogoutAndExit);
				builder.setMessage(R.string.LogoutAndExitInfo);
				builder.setCancelable(false);
		        builder.setPositiveButton(R.string.CancelButtonTitleYes, new DialogInterface.OnClickListener() {
		        	
		            public void onClick(DialogInterface dialog, int which) {
		            	
		            	finish();
		            } 
		        });
		        builder.setNegativeButton(R.string.CancelButtonTitleNo, new DialogInterface.OnClickListener() {
		        	
		            public void onClick(DialogInterface dialog, int which) {

		            	
		            } 
		        });
		        builder.show();
			}
		});
	    

		// This is null in layouts without the channel pane. Every use of it, and of the action bar
		// buttons, is guarded by that check.
		_channelFragment = (UIDeviceChannelViewFragment)getFragmentManager().findFragmentById(R.id.channel_view_frag);
		
		findActionbarItems();

		if (_channelFragment != null) {
			if (_currentDeviceIdx == -1) {
				showActionbarIcons(false);
			}
			
			// Tapping the channel pager hides the device list to make room.
			_channelFragment.getPager().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					hideList();
				}
			});
		
			// Finds which device and channel position the tapped view belongs to, comparing by
			// object identity. Example: with profiles A (3 channels) and B (4 channels), tapping
			// B's second channel gives nDevice=1, nChannel=1. If nothing matches, nothing is
			// launched.
			_channelFragment.getPager().setOnChannelSelectedListener(new UIDeviceChannelViewPager.OnChannelSelectedListener() {
				
				@Override
				public void onChannelSelected(ChannelView channelView)
				{
					Channel targetChannel = channelView.getChannel();
					Profile profile = null;
					int nDevice = 0;
					int nChannel = 0;
					
					if (targetChannel != null) {
						//search the device first
						for (Object item : _system.getProfiles()) {
						
							Profile profileRefence =  (Profile) item;
							com.drarano.Mydlink_View_NVR.model.Device dev = (com.drarano.Mydlink_View_NVR.model.Device)profileRefence.getItem();
							if (dev != null) {
								nChannel = 0;
								for (Channel channel : dev.getChannels()) {
									if (channel == targetChannel) {
										profile = profileRefence;
										break;
									}
									
									nChannel++;
								}
								// nDevice advances only after a device without a match; a match
								// stops the outer loop with both counters fixed.
								if (profile == null) {
									nDevice++;
								}
								else {
									break;
								}
							}									
						}
						
						if (profile != null) {
							Intent intent = new Intent(UIMainActivity.this, UIChannelViewActivity.class);
							intent.putExtra("PARAM_INT_DEVICE_ID", nDevice);
							intent.putExtra("PARAM_INT_CHANNEL_ID", nChannel);
							intent.putExtra("SINGLE_VIEW_MODE", true);
							// Request code 0. onActivityResult closes this activity as well when
							// the result is RESULT_FIRST_USER.
							startActivityForResult(intent, 0);
						}
							
					}
				}
			});
			
			// After recreation the earlier selection is loaded again, which also reconnects it.
			if (_currentDeviceIdx >= 0) {
				updateChannelViewFragment(_currentDeviceIdx);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 0 comes from every launch of UIChannelViewActivity in this class.
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_FIRST_USER) {
				finish();
			}
		}
	}

	/**
	 * Looks up the action bar buttons in the channel fragment's view and wires them. It must run
	 * before showActionbarIcons, which uses these fields. The call-list button brings the hidden
	 * device list back.
	 */
	public void findActionbarItems()
	{
		if (_channelFragment != null) {
			_btnCallList = (ImageButton)_channelFragment.getView().findViewById(R.id.btn_actionbar_call_list);
			_btnCallList.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					showList();
				}
			});
			
			_btnSwitching = (ImageButton)_channelFragment.getView().findViewById(R.id.btn_actionbar_switching);
			_btnSwitching.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_channelFragment.switchStretchMode();
				}
			});
			
			_btnMail = (ImageButton)_channelFragment.getView().findViewById(R.id.btn_actionbar_mail);
			_btnMail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendEmail();
				}
			});
			
			_btnPhoto = (ImageButton)_channelFragment.getView().findViewById(R.id.btn_actionbar_photo);
			_btnPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					takePicture();
				}
			});
			
			_btnHelp = (ImageButton)_channelFragment.getView().findViewById(R.id.btn_actionbar_help);
			_btnHelp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showHelp();
				}
			});
			
			_tvActionbarText = (TextView)_channelFragment.getView().findViewById(R.id.tv_actionbar_text);
			// This prompt stays until updateChannelViewFragment replaces it with the device model.
			_tvActionbarText.setText(getString(R.string.PleaseSelectYourDevice));
		}
	}
	
	private void showActionbarIcons(boolean bShow)
	{
		// INVISIBLE keeps the layout space. The call-list button is not touched, so the list can
		// always be reopened.
		int visibility = (bShow) ? View.VISIBLE : View.INVISIBLE;
		_btnSwitching.setVisibility(visibility);
		_btnMail.setVisibility(visibility);
		_btnPhoto.setVisibility(visibility);
		_btnHelp.setVisibility(visibility);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Mirrors onPause: the pager's device is deactivated when the screen leaves and activated
		// again on return, then the grid and control bar are refreshed.
		if (_channelFragment != null) {
			if (_channelFragment.getPager() != null &&
				_channelFragment.getPager().getDevice() != null ) {

			  UIDeviceChannelViewPager pager = _channelFragment.getPager();
			  pager.notifyDeviceChanged();
			  pager.getDevice().Activate();
			  _channelFragment.updateControlbarStatus(false);
			  _channelFragment.PostToHideWaitingDlg();
			}
		}
		
		_clickTime = System.currentTimeMillis();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if (_channelFragment != null) {
			if (_channelFragment.getPager() != null &&
				_channelFragment.getPager().getDevice() != null) {
			 
				_channelFragment.getPager().getDevice().Deactivate();
			 
				_channelFragment.updateControlbarStatus(false);
			   _channelFragment.PostToHideWaitingDlg();
			}
		}
		 // Closes a pending tunnel progress dialog so it does not stay on screen while the
		 // activity is paused.
		 if(waitingDialog!=null)
			 waitingDialog.dismiss();
	}
	
	public void toggleList()
	{
		if (_channelFragment != null) {
			View channelView = _channelFragment.getView();
			View listView = _listFragment.getView();
			float listWidth = listView.getWidth();
			// Width is at least 360: a 300-pixel list slides by 360. If the list is left of the
			// channel view it slides right, otherwise left.
			listWidth = (listWidth < 360) ? 360 : listWidth;
			float listX = listView.getX();
			float channelX = channelView.getX();

			if (listX < channelX) {
				fnSlide(listView, listWidth);
			} else {
				fnSlide(listView, -listWidth);
			}
		}
	}
	
	public void showList()
	{	
		if (_channelFragment != null) {
			_listFragment.getView().setVisibility(View.VISIBLE);
		}
	}
	
	public void hideList()
	{
		if (_channelFragment != null) {
			_listFragment.getView().setVisibility(View.INVISIBLE);
		}
	}
	
	private void fnSlide(final View view, final float to) {

		TranslateAnimation tanim = new TranslateAnimation(0, to, 0, 0);
		tanim.setDuration(100);
		tanim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation)
			{
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				view.clearAnimation();
				// A TranslateAnimation moves only the drawing, so the view's real X position is
				// set once the 100 ms animation ends.
				view.setX(view.getX() + to);
			}
		});
		view.startAnimation(tanim);
	}
	
	/**
	 * Returns false when the position has no profile, the device is null or offline, or the pager
	 * is missing. The earlier device is deactivated first, even if the new one is then refused. In
	 * tunnel mode, true only means a connection was started; activation and, in single-pane
	 * layouts, the launch happen later in onTunnelState.
	 */
	private boolean updateChannelViewFragment(int pos)
	{
		boolean bResult = true;

		Profile profile = _system.getProfileAt(pos);
		if (profile == null) {
			bResult = false;
		}
		else {
			if (_device != null) {
				_device.Deactivate();
			}
			_device = (com.drarano.Mydlink_View_NVR.model.Device)profile.getItem();
			if (_device == null) {
				bResult = false;
			}
			else if (_device.getOnline() == false) {
				bResult = false;
			}
			else {
			  	if (SmartTool._bIsSkipTunnel) {
					Toast.makeText( UIMainActivity.this, "start DEBUGing !!!", Toast.LENGTH_LONG).show();
			  		_device.Activate();
			    } else {
				    waitingDialog =
					ProgressDialog.show(this, "", "Loading...Please wait...", true);
			    	// The current tunnel is stopped on this thread. Creating the new one runs on a
			    	// separate thread and reports back through onTunnelState.
			    	_tunnelWorker.stopTunnel();	
				    new Thread(new Runnable() {
						
						@Override
						public void run() {
							_tunnelWorker.createTunnel(_device);						
						}
					}).start();
			     }
			    
			  if (_channelFragment == null) {
				  // With tunnels skipped, single-pane layouts open the channel activity here in
				  // single-view mode. Otherwise the READY callback opens it in multi-view mode.
				  if (SmartTool._bIsSkipTunnel) {
				       Intent intent = new Intent(this, UIChannelViewActivity.class);
				       intent.putExtra("PARAM_INT_DEVICE_ID", _currentDeviceIdx);
				       intent.putExtra("SINGLE_VIEW_MODE",true);
				       startActivityForResult(intent, 0);
				 }
			  }
			  else { 
					UIDeviceChannelViewPager pager = _channelFragment.getPager();
					
					if (pager == null) {
						bResult = false;
					}
					else {
						_tvActionbarText.setText(_device.getDeviceModel());
						
						// Shows a 2x2 grid from page 0. The device is set without an update so
						// that notifyDeviceChanged refreshes everything once.
						pager.setColumnCount(2);
						pager.setRowCount(2);

						pager.setDeviceWithoutUpdate(_device);
						pager.setCurrentItem(0);
						pager.notifyDeviceChanged();
						hideList();
					}
			  }
			}
		}
		
		return bResult;
	}
	
	/**
	 * Created when a tunnel starts and closed by the tunnel callback or onPause.
	 */
	private ProgressDialog waitingDialog = null;
	
	public void takePicture() {
		// Nothing happens while the pager shows no channels. The task gets the flag false, and
		// each channel's snapshot is shown as its own toast with a 100 ms vibration; four channels
		// give four toasts.
		if (_channelFragment.getPager().getChildCount() != 0) {
			final List<Channel> channels = _channelFragment.getPager().getDevice().getChannels();
			new PhotoEmailTask(channels, false, this).execute();
			for (int i=0; i< channels.size(); i++) {
				Channel currentCh = channels.get(i);
			
				ImageView image = new ImageView(this);
				image.setImageBitmap(currentCh.snapshot());
				image.setPadding(20, 20, 20, 20);
				image.setBackgroundResource(R.drawable.layout_video_frame);
				Toast toast = new Toast(this);			
				toast.setView(image);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.show();
				
				Vibrator vibrator = (Vibrator)getApplication()
					.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(100);
			}
		}
	}
	
	public void sendEmail() {
		// Same guard as takePicture, but the task gets the flag true and there is a single 500 ms
		// vibration.
		if (_channelFragment.getPager().getChildCount() != 0) {
			final List<Channel> channels = _channelFragment.getPager().getDevice().getChannels();
			new PhotoEmailTask(channels, true, this).execute();
			Vibrator vibrator = (Vibrator)getApplication().getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(500);
		}
	}
	public void showHelp()
	{
		final String path = "/mnt/sdcard";
		final String fileName = "helpme.pdf";
		FileUtils fUtils = new FileUtils();
		// An existing copy is deleted first. If deletion throws, the method returns without
		// opening anything.
		if (fUtils.isFileExist(path + "/" + fileName)) {
			try {
				fUtils.deleteSDFile(path + "/" + fileName);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}

		InputStream is = getResources().openRawResource(R.raw.helpme);
		// Copies the bundled raw resource to the fixed path. A null result means nothing is
		// opened.
		File file = fUtils.writeToSDFromInput(path, fileName, is);

		if (file != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			Uri uri = Uri.fromFile(new File(path + "/" + fileName));

			intent.setDataAndType(uri, "application/pdf");
			startActivity(intent);
		}
	}
	
	/**
	 * Gives a builder with the title, message and info icon; callers add the buttons and show it.
	 */
	private AlertDialog.Builder fnBuildAlertDlg(String title, String msg)
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(title);
		dlg.setMessage(msg);
		dlg.setIcon(android.R.drawable.ic_dialog_info);
		return dlg;
	}
	
	private void showTunnelErrorMsg(final String errMsg)
	{
		// Posting to the UI thread lets tunnel callbacks call this from any thread. The confirm
		// button only closes the dialog.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run()
			{
				AlertDialog.Builder dlg = fnBuildAlertDlg(getResources().getString(R.string.warning), errMsg);
				dlg.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
				{


					@Override
					public void onClick(DialogInterface dialog, int which)
					{	
					}
				});
				dlg.show();
			}
		});
	}
}
