/*
 * Shows one device's channels in a pager, either as a 1x1 single view or a 2x2 grid, chosen by an
 * intent extra. In grid mode, tapping a channel starts a new single-mode instance of this same
 * activity for a result, and in single mode a tap finishes it. The device is activated when the
 * screen is created or resumed and deactivated on pause. While the screen is in front it receives
 * the device's connector callbacks and passes speed, recording, time-code and waiting-dialog
 * events to the channel fragment. A logout result of RESULT_FIRST_USER is passed back through
 * every stacked instance.
 */
package com.drarano.Mydlink_View_NVR;

import ___com.testActivity.LogEx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.Mydlink_View_NVR.model.Channel;
import com.drarano.Mydlink_View_NVR.model.Device;
import com.drarano.Mydlink_View_NVR.model.DeviceConnector;
import com.drarano.Mydlink_View_NVR.model.IPlaybackStatusListener;
import com.drarano.Mydlink_View_NVR.service.FileUtils;
import com.drarano.Mydlink_View_NVR.service.PhotoEmailTask;
import com.drarano.Mydlink_View_NVR.view.ChannelView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/*
 * UIChannelViewActivity should have 2 modes, multiple mode and single mode
 * single mode contains only one channelview, and is scrollable to next channel.
 * multiple mode contains muliple channelviews.
 */
public class UIChannelViewActivity extends Activity implements IPlaybackStatusListener{
    
	private static final String	TAG	                = "UIChannelViewActivity"; 
	/**
	 * Intent key for the index into Core's profile list; it defaults to 0 when absent.
	 */
	public static final String PARAM_INT_DEVICE_ID  = "PARAM_INT_DEVICE_ID"; 
	/**
	 * Intent key for the pager position to open at, which is the channel's position in the
	 * device's channel list.
	 */
	public static final String PARAM_INT_CHANNEL_ID  = "PARAM_INT_CHANNEL_ID";
	/**
	 * Intent key: true gives a 1x1 pager, false or absent gives a 2x2 grid.
	 */
	public static final String PARAM_BOOLEAN_SINGLE_VIEW_MODE_ID  = "SINGLE_VIEW_MODE";

	/**
	 * Assigned in onCreate after the pager setup and before findActionbarItems, which reads it to
	 * fill the action bar text.
	 */
	private Core _system = null;
	private Device _device = null;
	/**
	 * Toggled by taps on the pager, but only while the pager is 1x1; it is reset to false on
	 * create.
	 */
	private boolean _bShowControlbar = false;

	private ImageButton _btnCallList; 
	private ImageButton _btnSwitching; 
	private ImageButton _btnMail; 
	private ImageButton _btnPhoto; 
	private ImageButton _btnHelp;
	private ImageButton _btnLogout;
	
	private TextView _tvActionbarText; 
		
	/**
	 * Adapter over Core's whole profile list, shown by the optional device list fragment.
	 */
	private UIDeviceListFragment.ConnectionAdapter<Profile> _adapterListFragment = null;
	/**
	 * Stays null when the layout has no list fragment, and several handlers branch on that.
	 */
	private ListFragment	_listFragment = null;
    private UIDeviceChannelViewFragment _channelFragment = null;

    private int _nDevice = 0;
    private int _nChannel = 0;

	/**
	 * The back key is swallowed, so this screen closes only through the call-list button, a list
	 * entry, a channel tap in single mode or logout.
	 */
	@Override
	public void onBackPressed(){
		//doNothing
		return;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		
		// Cancels any dialog the channel fragment has open when the configuration changes.
		if(_channelFragment!=null && _channelFragment.alertDialog!=null){
					_channelFragment.alertDialog.cancel();
		}
	}
	
    /**
     * Written into the device for the current pager item in onDestroy; every finish path in this
     * class sets it to false first.
     */
    private boolean _isPlaySound = false;
    /**
     * Saved in the instance state so that a recreated activity does not call Activate a second
     * time from onCreate.
     */
    private boolean _isActivated = false;
    private boolean _isSingleMode = false;
    
    //start here
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        Intent intent = getIntent();
        _bShowControlbar = false;
        _isSingleMode = intent.getBooleanExtra(PARAM_BOOLEAN_SINGLE_VIEW_MODE_ID, false);
        
        setContentView(R.layout.single_device_view);
        
        _nDevice = intent.getIntExtra(PARAM_INT_DEVICE_ID, 0); 
        _nChannel = intent.getIntExtra(PARAM_INT_CHANNEL_ID, 0);
        // When the profile is null, all pager setup is skipped and _channelFragment and _device
        // stay null, which the null checks in findActionbarItems, onResume and onPause allow for.
        Profile p = Core.getCoreInstance().getProfiles().get(_nDevice);
        
        if (p!=null) {
            
			// The fragment comes from the single_device_view layout set just above, so
			// setContentView must run first.
			_channelFragment = (UIDeviceChannelViewFragment)getFragmentManager().findFragmentById(R.id.channel_view_frag);
			UIDeviceChannelViewPager viewPager = _channelFragment.getPager();
			if (_isSingleMode) { // 1*1 grid
				viewPager.setRowCount(1);
				viewPager.setColumnCount(1);
			}else{ 
				viewPager.setRowCount(2);
				viewPager.setColumnCount(2);
			}

            //set on channel selected listener
            viewPager.setOnChannelSelectedListener(new UIDeviceChannelViewPager.OnChannelSelectedListener(){

                @Override
                public void onChannelSelected(ChannelView view)
                {
                    // single view mode: go back to the multiple view
                    if (UIChannelViewActivity.this._isSingleMode) {
                        UIChannelViewActivity.this._isPlaySound = false;
                    	UIChannelViewActivity.this.finish();
                    }
                    else {
                        Channel ch = view.getChannel();
                        if (ch != null) {

                        	// switch from multiple view mode to single view mode  
                        	List<Channel> channels = UIChannelViewActivity.this._device.getChannels();
                            
                            // Finds the tapped channel by reference identity in the device's list.
                            // For example, the third channel gives index 2, and the new instance
                            // opens its pager at item 2.
                            int index = 0;
                            boolean bFind = false;
                            
                            for(Channel item : channels) {
                                if (item == ch) {
                                	bFind = true;
                                    break;
                                }
                                index++;
                            }
                            
                            // If the channel is not in the device's list, the tap does nothing.
                            if (bFind) {
                               Intent intent = new Intent(UIChannelViewActivity.this, 
                                       UIChannelViewActivity.class);
                             
                               intent.putExtra(PARAM_INT_DEVICE_ID, UIChannelViewActivity.this._nDevice); 
                       		   intent.putExtra(PARAM_INT_CHANNEL_ID, index); 
                       		   intent.putExtra(PARAM_BOOLEAN_SINGLE_VIEW_MODE_ID, true); 
                               // For result, so a logout chosen there closes this one too.
                               UIChannelViewActivity.this.startActivityForResult(intent, 0);
                            }
                        }
                    }
                }
            });
            
            viewPager.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) 
                {
                	// hide the device list on the left side
                	if (_listFragment!=null)
                		hideList();
                		
                	// 1*1 mode can set to full screen mode
                    if( (_channelFragment.getPager().getColumnCount()==1) &&  (_channelFragment.getPager().getRowCount()==1) )
                    {
                    	_bShowControlbar = !_bShowControlbar;
                        _channelFragment.updateControlbarStatus(_bShowControlbar);
                    }             
                }
            });
            _device = (Device)p.getItem();
            viewPager.setDevice(_device);
            // Opens at the channel passed in the intent, which is 0 by default.
            viewPager.setCurrentItem(_nChannel);
            if( _nChannel == 0) { // workaround for channel0
            	// Only when starting at channel 0 is the fragment's support UI updated directly
            	// here.
            	_channelFragment.updateSupportUI(0);
            }

            // This activity takes the device's playback and recording callbacks; onPause hands
            // them back to the device itself.
            _device.setConnectorListener(this);

			if (savedInstanceState!=null)
				_isActivated = savedInstanceState.getBoolean("IS_ACTIVATED");
			
			// Activates on first creation only. onResume, which follows onCreate, calls Activate
			// again on every resume.
			if (!_isActivated){
			    _device.Activate();
			    _isActivated = true;
			}
        } 
		
		// get system framework and set up listview for device_list
		_system = Core.getCoreInstance();		
		_adapterListFragment = new UIDeviceListFragment.ConnectionAdapter<Profile>(this,
				R.layout.device_list_detail, R.id.tv_dlink_no,
				_system.getProfiles());
		// The list view refreshes whenever the profile list adapter is changed.
		_adapterListFragment.setNotifyOnChange(true);
		_listFragment = (ListFragment)getFragmentManager().findFragmentById(R.id.list_view_frag);
		
		if (_listFragment!=null) {
			_listFragment.setListAdapter(_adapterListFragment);
			//hide list while one channel is selected
			hideList();

			// Any entry just closes this screen with sound off; the position clicked is not used.
			_listFragment.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
	                UIChannelViewActivity.this._isPlaySound = false;
	                UIChannelViewActivity.this.finish();
	            }
	        });
		}

		//load actionbar image buttons
		findActionbarItems();		
    }
    			
	/**
	 * Wires the action bar buttons found in the channel fragment's view, and the logout button
	 * found in the list fragment's view. Nothing is wired when _channelFragment is null.
	 */
	public void findActionbarItems(){
		if (_channelFragment!=null) {
			
			_btnCallList = (ImageButton)_channelFragment.getView().findViewById(R.id.btn_actionbar_call_list);
			_btnCallList.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    // Without a list fragment, the call-list button behaves as a back button.
				    if (_listFragment==null) {
	                    _isPlaySound = false;
			            finish();
                    } else {
					    showList();
                    }					
				}
			});
			
            if (_listFragment!=null) {

			_btnLogout = (ImageButton)_listFragment.getView().findViewById(R.id.btn_logout);
			_btnLogout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Confirmation dialog that cannot be cancelled. Yes sets RESULT_FIRST_USER
					// before finishing, so a grid instance that started this one also finishes in
					// onActivityResult.
					AlertDialog.Builder builder = new AlertDialog.Builder(UIChannelViewActivity.this);
						builder.setTitle(R.string.LogoutAndExit);
						builder.setMessage(R.string.LogoutAndExitInfo);
						builder.setCancelable(false);
						builder.setPositiveButton(R.string.CancelButtonTitleYes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id){
								setResult(Activity.RESULT_FIRST_USER);
								_isPlaySound = false;
								finish();
							}
						});
						// No only dismisses the dialog.
						builder.setNegativeButton(R.string.CancelButtonTitleNo, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								
							}
						});
						builder.show();
				}});
            }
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
			_btnHelp.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					showHelp();
				}
			});

			_tvActionbarText = (TextView)_channelFragment.getView().findViewById(R.id.tv_actionbar_text);
			
			if (_tvActionbarText != null) {
				// Uses the same profile index as onCreate to show the device model.
				Profile p = _system.getProfileAt(_nDevice);
				Device dev = (Device)p.getItem();
				_tvActionbarText.setText(dev.getDeviceModel());
			}
		}
	}
	
	/**
	 * Runs only when the pager has child views. It starts a PhotoEmailTask with false, where
	 * sendEmail passes true, then shows one snapshot toast and a 100 ms vibration for each of the
	 * device's channels. A four-channel device, for example, gives four toasts and four
	 * vibrations.
	 */
	public void takePicture(){
        if(_channelFragment.getPager().getChildCount()!=0){
        	//save snapshot
		    List<Channel> channels = _channelFragment.getPager().getDevice().getChannels();

		    new PhotoEmailTask(channels, false, UIChannelViewActivity.this).execute();

            for(Channel ch : channels) {
                ImageView imgView = new ImageView(this);
                imgView.setImageBitmap( ch.snapshot() );
            	imgView.setPadding(20, 20, 20, 20);
            	imgView.setBackgroundResource(R.drawable.layout_video_frame);
                Toast toast = new Toast(this);
                toast.setView(imgView);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();

                // vibrate
                Vibrator v = (Vibrator)getApplication().getSystemService(Service.VIBRATOR_SERVICE);         
                v.vibrate(100);
            }     
        }
	}
	
	/**
	 * Same guard as takePicture, but the task gets true and only one 500 ms vibration follows,
	 * with no toasts.
	 */
	public void sendEmail(){
		if(_channelFragment.getPager().getChildCount()!=0){
			//save snapshot
		    List<Channel> channels = _channelFragment.getPager().getDevice().getChannels();
 
		    new PhotoEmailTask(channels, true, UIChannelViewActivity.this).execute();

			// vibrate
			Vibrator v = (Vibrator)getApplication().getSystemService(Service.VIBRATOR_SERVICE);         
			v.vibrate(500);
		}
	}
	
	/**
	 * Removes any earlier copy, copies the raw helpme resource to external storage, then asks for
	 * a viewer of type application/pdf. If the delete throws or the write returns null, no viewer
	 * is started.
	 */
	public void showHelp(){
		FileUtils fu = new FileUtils();
		if (fu.isFileExist("/mnt/sdcard/helpme.pdf")){
			try {
				fu.deleteSDFile("/mnt/sdcard/helpme.pdf");
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		InputStream in = getResources().openRawResource(R.raw.helpme);
		File file = fu.writeToSDFromInput("/mnt/sdcard", "helpme.pdf", in);
		if (file!=null){
			Intent intent = new Intent("android.intent.action.VIEW");
		    intent.addCategory("android.intent.category.DEFAULT");
		    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    Uri uri = Uri.fromFile(new File("/mnt/sdcard/helpme.pdf"));
		    intent.setDataAndType(uri, "application/pdf");
			startActivity(intent);
		}
	}
	
	
	// show / hide the device list on the left side of the channel view
    public void showList(){
		// INVISIBLE hides the list but keeps its layout space, unlike GONE.
		if (_channelFragment!=null){
		    _listFragment.getView().setVisibility(View.VISIBLE);
		}
    }
    
    public void hideList(){
    	if (_channelFragment!=null){    		
		    _listFragment.getView().setVisibility(View.INVISIBLE);
    	}
    }
    
    /**
     * The TranslateAnimation moves the view only visually by the given offset over 100 ms. On its
     * end, clearing the animation and adding the offset to X keeps the view where the animation
     * stopped instead of snapping back. For example, an offset of -200 leaves the view 200 pixels
     * further left.
     */
    private void fnSlide(final View view,final float to){
		//set the animation of translation x-axis
		TranslateAnimation tanim = new TranslateAnimation(0,to,0,0); 
		tanim.setDuration(100);
		tanim.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				view.clearAnimation();  
                view.setX(view.getX()+to);               
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
		});
		view.startAnimation(tanim);
    }
    
	// The logout result of a single-mode instance started above is passed on to this one's caller.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the logout code is acted on; any other result leaves this screen open.
		if (resultCode == Activity.RESULT_FIRST_USER) {
			setResult(Activity.RESULT_FIRST_USER);
			_isPlaySound = false;
			finish();
		}
	}

	//resume to activate the device shown in the pager
	protected void onResume(){
		super.onResume();
		
	    // All three are checked because the fragment is absent when no profile was found.
	    if(_channelFragment!=null && _channelFragment.getPager()!=null && _channelFragment.getPager().getDevice()!=null){
			// The device is activated on every resume, pairing with Deactivate in onPause. The
			// instance in front takes the device's callbacks back, e.g. after a single-mode one.
			_channelFragment.getPager().getDevice().setConnectorListener(this);
			// The instance in front takes the callbacks back, which matters after a single-mode
			// instance on top has finished.
			_channelFragment.getPager().getDevice().Activate();		
			_channelFragment.updateControlbarStatus(false);
			// Hides any waiting dialog left over from before the pause.
			_channelFragment.PostToHideWaitingDlg();
    	}
	}

	
	//pause device to stop playing all streams in device 
	@Override
	protected void onPause()
	{
	    super.onPause();
	    if(_channelFragment!=null && _channelFragment.getPager()!=null
	           && _channelFragment.getPager().getDevice()!=null)
	    {
	        // Deactivating is meant to stop the device's streams while hidden, and onResume
	        // activates it again.
	        _channelFragment.getPager().getDevice().Deactivate();
	        // The device hears its own callbacks again until a screen takes them on resume.
	        _channelFragment.getPager().getDevice().setConnectorListener(_channelFragment.getPager().getDevice());
	        // All channel sound is turned off on pause; only the flag stored in onDestroy keeps a
	        // per-channel sound state.
	        _channelFragment.getPager().getDevice().setAllSoundOn(false);
	        _channelFragment.updateControlbarStatus(false);
			// The fragment is switched out of its play mode with false on every pause.
			_channelFragment.switchPlayMode(false);
			_channelFragment.PostToHideWaitingDlg();
	    }
	}
	
	//store the sound state of the current channel
	@Override
	protected void onDestroy(){
		// Stores the sound flag for the channel currently in the pager. Since each finish path
		// sets _isPlaySound to false, a normal close records sound off for that channel.
		_device.setSoundOn(_channelFragment.getPager().getCurrentItem(), _isPlaySound);
        super.onDestroy();
    }
	
	//restore data
	@Override
	public void onRestoreInstanceState( Bundle savedInstanceState ){		
		super.onRestoreInstanceState( savedInstanceState);

		// Both flags come from onSaveInstanceState; the sound flag also updates the fragment's
		// sound button.
		_isPlaySound = savedInstanceState.getBoolean("IS_PLAYING_SOUND");
		_isActivated = savedInstanceState.getBoolean("IS_ACTIVATED");
		_channelFragment.updateSoundUI(_isPlaySound);
	}
	
	//save data
	@Override 
	public void onSaveInstanceState( Bundle savedInstanceState ){
		// Saves the device's actual sound state for the current item, not _isPlaySound, so a
		// recreated screen shows what the device reports.
		savedInstanceState.putBoolean("IS_PLAYING_SOUND", _device.isSoundOn(_channelFragment.getPager().getCurrentItem()));
		savedInstanceState.putBoolean("IS_ACTIVATED", _isActivated);		
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * The empty live, playback and recording callbacks in this class take no action here. Only
	 * speed, record-off, record-always, time-code and waiting-dialog events reach the fragment.
	 */
	@Override
	public void onLiveStartPlay(int channel) {
		
	}
	
	@Override
	public void onLiveStartPlayFail(int code, DeviceConnector.DeviceConnectorError error) {
		
	}
	
	@Override
	public void onPlaybackStartPlay(int code, String date, String time){

	}
	
	@Override
   	public void onPlaybackPlay(int code) {
    }
	
	@Override
   	public void onPlaybackStepNext(int code, long dt) {
    }
	
	@Override
   	public void onPlaybackStepPrev(int code, long dt) {
    }
	
	@Override
  	public void onPlaybackGotoTime(int code, long dt) {
    }
	
	@Override
	public void onPlaybackStartPlayFail(int code, DeviceConnector.DeviceConnectorError error) {
		
	}
	
	@Override
	public void onPlaybackSpeed(int code, DeviceConnector.PlaySpeedRate rate) {
        // Passes the new playback speed to the fragment's speed label.
        _channelFragment.updateSpeedText(code, rate);
	}
	
	@Override
    public void onPlaybackPause(int code) {
    }
	
	@Override
	public void onPlaybackStop(int code) {
		
	}
	
	@Override
	public void onRecordOff(int code) {
	    LogEx.i(TAG, "onRecordOff happened. " + code);
		// Record-off clears the fragment's recording indicator, and onRecAlways below sets it.
		_channelFragment.updateRecordingMode(false);
	}
	
	@Override
	public void onRecAlways(int code) {
	    LogEx.i(TAG, "sonRecAlways happened. " + code);
		_channelFragment.updateRecordingMode(true);
	}
	
	@Override
	public void onRecSchedule(int code) {
		
	}
	
	@Override
	public void onRecMotion(int code) {
		
	}
	
	@Override
	public void onTimeCode(int code, long ts){	    
		// The timestamp is narrowed to int for the seekbar, so a value above Integer.MAX_VALUE
		// wraps to a negative position.
		_channelFragment.updateSeekbarPos((int) ts);
	}
	
	public void onStartWaitingDlg(){
		// Asks the fragment to show its waiting dialog through a post, and onStopWaitingDlg hides
		// it the same way.
		_channelFragment.PostToShowWaitingDlg();
	} 
	
	public void onStopWaitingDlg(){
		_channelFragment.PostToHideWaitingDlg();
	}
}
