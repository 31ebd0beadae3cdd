/*
 * Shows a device's camera channels one per page in a pager and lays live and playback controls
 * over them. Work that calls the device runs on short-lived threads: recorded days and minutes,
 * PTZ and audio support, PTZ moves and pause. Those threads post results to the static
 * _UIUpdateHandler, which changes the views chosen by each message id. Views, the live/playback
 * flag _bGotTimeInfo, _isPaused and the recording bit arrays are static fields shared by the
 * listeners, the handler and the wheel adapters. For playback, a picker button builds and shows
 * the calendar dialog, loads recordings for a date, and its Play button starts playback for the
 * chosen time and interval. onCreateView must run before any update method, because they
 * dereference the static views it assigns.
 */
package com.drarano.Mydlink_View_NVR;

import ___com.testActivity.LogEx;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarano.Mydlink_View_NVR.ThirdParty.Calendar.CalendarAdapter;
import com.drarano.Mydlink_View_NVR.ThirdParty.wheel.widget.ArrayWheelAdapter;
import com.drarano.Mydlink_View_NVR.ThirdParty.wheel.widget.NumericWheelAdapter;
import com.drarano.Mydlink_View_NVR.ThirdParty.wheel.widget.OnWheelScrollListener;
import com.drarano.Mydlink_View_NVR.ThirdParty.wheel.widget.WheelView;
import com.drarano.Mydlink_View_NVR.model.Device;
import com.drarano.Mydlink_View_NVR.model.DeviceConnector;
import com.drarano.Mydlink_View_NVR.model.DeviceConnector.PlayMode;
import com.drarano.Mydlink_View_NVR.model.DeviceConnector.PlaySpeedRate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Implements click handling for the two control bars and the PTZ buttons, page changes for channel
 * switches, and touch handling that recolors PTZ button text.
 */
public class UIDeviceChannelViewFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener, OnTouchListener {

	private final static String TAG = "UIDeviceChannelViewFragment";
	protected UIDeviceChannelViewPager _Pager;
	/**
	 * Set in onCreateView and used by showWaitingDlg as the parent of the progress dialog, so the
	 * dialog cannot be shown before a view exists.
	 */
	private static Context _context = null;
	/**
	 * Null means no waiting dialog is up. showWaitingDlg creates one only when null and
	 * hideWaitingDlg clears it, so several show requests in a row still produce one dialog.
	 */
	private static ProgressDialog waitingDialog = null;
	/**
	 * Selected playback start. _month is the 0-based Calendar month, and every device query adds
	 * 1, so July is stored as 6 and sent as 7.
	 */
	private int _year, _month, _day, _hour, _minute;
	private boolean _isSoundOn = false;
	private static RelativeLayout _playbackControls, _mediaControls;
	private static SeekBar _seekbar;
	private static TextView _tvSpeed;
	/**
	 * Month shown in the calendar grid; the previous and next links move it to day 1 of the
	 * adjacent month without changing _year, _month or _day.
	 */
	public static Calendar _calendar;
	/**
	 * Created in initialDialog on the UI thread and used to post calendarUpdater.
	 */
	public static Handler handler;
	/**
	 * Recorded-day bits for the month shown, filled by worker threads and handed to the calendar
	 * adapter when the day-picker message is handled.
	 */
	private static BitArrayBufferEx _highlightDayArray = null;
	/**
	 * Recorded-minute bits for the selected day, indexed as hour * 60 + minute, so 13:05 is bit
	 * 785. The wheel adapters and the Play button read it; null makes every wheel item gray.
	 */
	private static BitArrayBufferEx _highlightArray = null;
	/**
	 * True while playback is paused. The Play button flips it and passes it to the device; the
	 * step buttons flip it too.
	 */
	private static boolean _isPaused = false;
	private static ImageButton _imgbtRecording;
	private static ImageButton _imgbtSound;
	private static ImageButton _imgbtPTZ;
	private NumericWheelAdapterEx minAdapter = null;
	private NumericWheelAdapterEx hourAdapter = null;
	private IntervalArrayWheelAdapter<String> intervalAdapter = null;
	private static WheelView mins = null;
	private static WheelView hours = null;
	private static WheelView intervals = null;
	private Thread _updateHightlightThread = null;
	/**
	 * Interval choices in minutes for the interval wheel; the Play button parses the selected
	 * entry, so "15" gives a 900-second seekbar.
	 */
	private String[] intValues = { "01", "05", "10", "15", "30", "60" };
	private static GridLayout _ptPanel = null;
	private static GridLayout _zPanel = null;
	
	/**
	 * 4x5 color matrix for the pressed tint: each color channel becomes 2 * value - 50 and alpha
	 * is multiplied by 5.
	 */
	private final static float[] BUTTON_PRESSED = new float[] { 2.0f, 0, 0, 0, -50, 0, 2.0f, 0, 0, -50, 0, 0, 2.0f, 0, -50, 0, 0, 0, 5.0f, 0 };
	/**
	 * Identity color matrix, which leaves the icon unchanged when the button is released.
	 */
	private final static float[] BUTTON_RELEASED = new float[] { 1.0f, 0, 0, 0, 0, 0, 1.0f, 0, 0, 0, 0, 0, 1.0f, 0, 0, 0, 0, 0, 1.0f, 0 };

	/**
	 * True in playback mode and false in live mode. It decides which control bar a tap on the
	 * pager or SWITCH_CONTROL_BAR toggles, and which bar updateControlbarStatus shows.
	 */
	public static boolean _bGotTimeInfo = false;

	/**
	 * Message ids dispatched by _UIUpdateHandler. Each needs a distinct value, and the bundle keys
	 * set by the sender must match the keys read in its case.
	 */
	private static final int HANDLE_ID_SEEKBAR_PROGRESS = 1;
	private static final int HANDLE_ID_SWITCH_CONTROL_BAR = 2;
	private static final int HANDLE_ID_UPDATE_SPEED_TEXT = 3;
	private static final int HANDLE_ID_UPDATE_DAY_PICKER = 4;
	private static final int HANDLE_ID_UPDATE_HOUR_WHEEL = 5;
	private static final int HANDLE_ID_UPDATE_MINUTE_WHEEL = 6;
	private static final int HANDLE_ID_UPDATE_INTERVAL_WHEEL = 7;
	private static final int HANDLE_ID_UPDATE_RECORDING_MODE = 8;
	private static final int HANDLE_ID_UPDATE_PT_GRID = 9;
	private static final int HANDLE_ID_UPDATE_Z_GRID = 10;
	private static final int HANDLE_ID_UPDATE_SOUND_STATUS = 11;
	private static final int HANDLE_ID_UPDATE_SUPPORT_STATUS = 12;
	private static final int HANDLE_ID_UI_SHOW_WAITING = 13;
	private static final int HANDLE_ID_UI_HIDE_WAITING = 14;
	
	private ImageButton _imgbtPicker1 = null;
	private ImageButton _imgbtPicker2 = null;
	private ImageButton _imgbtNext = null;
	private ImageButton _imgbtForward = null;
	private ImageButton _imgbtRewind = null;
	private ImageButton _imgbtPrev = null;
	private ImageButton _imgbtPlay = null;
	AlertDialog.Builder builder;
	/**
	 * Emptied and handed to the calendar adapter by calendarUpdater; initialDialog creates it.
	 */
	public static ArrayList<String> items;
	public static CalendarAdapter adapter;
	private Button btUp, btDown, btLeft, btRight, btLeftUp, btLeftDown, btRightUp, btRightDown, btZoomIn, btZoomOut;
	private Button _btnPlay;
	public AlertDialog alertDialog;
	FrameLayout frameView;

	public UIDeviceChannelViewPager getPager() {
		return _Pager;
	}

	/**
	 * Switches every channel view of the pager between fill and keep-aspect.
	 */
	public void switchStretchMode() {
		if (_Pager != null)
			_Pager.switchStretchMode();
	}

	/**
	 * Maps the rate's event id to a slot in the device's supported-speed labels and posts that
	 * label, so it may be called from any thread. For example, 4000 gives slot 2 and
	 * supportedSpeeds()[2]. Any id outside the six listed cases leaves the label unchanged.
	 */
	public void updateSpeedText(int ch, final PlaySpeedRate playSpeedRate) {
		int pos = -1;
		switch (playSpeedRate.getEventID()) {
			case 1000:
				pos = 0;
				break;
			case 2000:
				pos = 1;
				break;
			case 4000:
				pos = 2;
				break;
			case 8000:
				pos = 3;
				break;
			case 16000:
				pos = 4;
				break;
			case 32000:
				pos = 5;
				break;
		}

		if (pos != -1) {
			Message msg = new Message();
			msg.what = HANDLE_ID_UPDATE_SPEED_TEXT;

			Bundle bundle = new Bundle();
			bundle.putString("SPEED", _Pager.getDevice().getSupportedSpeeds()[pos]);

			msg.setData(bundle);
			_UIUpdateHandler.sendMessage(msg);
		}
	}

	/**
	 * Posts the new seekbar progress through the handler. With a 5-minute interval the max is 300,
	 * so a position of 298 (2 short of max) is raised to 300, which fills the bar.
	 */
	public void updateSeekbarPos(int pos) {
		Message msg = new Message();
		msg.what = HANDLE_ID_SEEKBAR_PROGRESS;

		// snap to the end when within 3 seconds of the maximum
		if (_seekbar.getMax() - pos < 3)
			pos = _seekbar.getMax();

		Bundle bundle = new Bundle();
		bundle.putInt("PROGRESS", pos);

		msg.setData(bundle);
		_UIUpdateHandler.sendMessage(msg);
	}

	/**
	 * The flag travels under the bundle key RM_Off, and the handler reads that same key as "on" to
	 * pick the record_on icon.
	 */
	public void updateRecordingMode(boolean bIsOn) {
		Message msg = new Message();
		msg.what = HANDLE_ID_UPDATE_RECORDING_MODE;

		Bundle bundle = new Bundle();
		bundle.putBoolean("RM_Off", bIsOn);

		msg.setData(bundle);
		_UIUpdateHandler.sendMessage(msg);
	}

	/**
	 * Sets visibility directly, so callers must be on the UI thread. When shown, playback mode
	 * gets the media bar and live mode gets the picker bar; false hides both.
	 */
	public void updateControlbarStatus(boolean bShowControlbar) {
		if (bShowControlbar) {
			if (_bGotTimeInfo) {
				_playbackControls.setVisibility(View.INVISIBLE);
				_mediaControls.setVisibility(View.VISIBLE);
			} else {
				_playbackControls.setVisibility(View.VISIBLE);
				_mediaControls.setVisibility(View.INVISIBLE);
			}
		} else {
			_playbackControls.setVisibility(View.INVISIBLE);
			_mediaControls.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Touches views, so it must run on the UI thread; it never calls the device. true sets the
	 * state the Play button sets; false returns to live mode and also rewinds the seekbar and
	 * hides the media bar.
	 */
	public void switchPlayMode(boolean bPlayback) {
		_bGotTimeInfo = bPlayback;
		_isPaused = false;
		_imgbtPlay.setImageResource(R.drawable.av_pause);
		_tvSpeed.setText("1X");
		if (!bPlayback) {
			_seekbar.setProgress(0);
			_mediaControls.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * month is 1-based here, and callers pass _month + 1. The waiting dialog is posted first. The
	 * worker thread's refreshCalendar posts DAY_PICKER, whose handling hides it again after both
	 * arrays are fetched, and the wheel redraws recolor the hour and minute items from the new
	 * bits.
	 */
	private void updateHighlightArray(final int year, final int month, final int day) {
		PostToShowWaitingDlg();
		_updateHightlightThread = new Thread(new Runnable() {
			public void run() {
				// Up to five attempts; the loop stops at the first non-null result. If all
				// attempts fail the field stays null, and the calendar and wheels draw no
				// highlights.
				for (int i = 0; i < 5; i++) {
					_highlightDayArray = _Pager.getDevice().getRecordedDays(getPager().getCurrentItem(), year, month);
					if (_highlightDayArray != null) {
						break;
					}
				}

				for (int i = 0; i < 5; i++) {
					_highlightArray = _Pager.getDevice().getRecordedMins(getPager().getCurrentItem(), year, month, day);
					if (_highlightArray != null) {
						break;
					}
				}

				if (_highlightArray == null) {
					LogEx.e(TAG, "Can't get recording data...!");
				}
				refreshCalendar();
				_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UPDATE_HOUR_WHEEL);
				_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UPDATE_MINUTE_WHEEL);
			}
		});
		_updateHightlightThread.start();
	}

	/**
	 * Applies the sound state to the device's current channel on the calling thread and remembers
	 * it in _isSoundOn, which onPageSelected uses to restore sound after a page change. Only the
	 * icon change is posted.
	 */
	public void updateSoundUI(boolean bSound) {
		Message msg = new Message();
		Bundle bundle = new Bundle();

		msg.what = HANDLE_ID_UPDATE_SOUND_STATUS;
		msg.setData(bundle);

		bundle.putBoolean("SOUND_ON", bSound);
		_Pager.getDevice().setSoundOn(getPager().getCurrentItem(), bSound);
		_isSoundOn = bSound;
		_UIUpdateHandler.sendMessage(msg);

	}

	/**
	 * true toggles the pan/tilt panel, so a second request hides it again; false always hides it.
	 */
	public void updatePTUI(boolean bShow) {
		Message msg = new Message();
		Bundle bundle = new Bundle();

		msg.what = HANDLE_ID_UPDATE_PT_GRID;
		bundle.putBoolean("VISIBLE", bShow);
		msg.setData(bundle);

		_UIUpdateHandler.sendMessage(msg);
	}

	/**
	 * Same toggle rule as updatePTUI, applied to the zoom panel.
	 */
	public void updateZUI(boolean bShow) {
		Message msg = new Message();
		Bundle bundle = new Bundle();

		msg.what = HANDLE_ID_UPDATE_Z_GRID;
		bundle.putBoolean("VISIBLE", bShow);
		msg.setData(bundle);

		_UIUpdateHandler.sendMessage(msg);
	}
	
	/**
	 * Queries the device on a worker thread and posts the result. The PTZ button shows when the
	 * channel supports either pan/tilt or zoom, and the sound button shows only with audio
	 * support.
	 */
	public void updateSupportUI(final int item) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean bPT = _Pager.getDevice().isSupportPT(item);
				boolean bZ = _Pager.getDevice().isSupportZoom(item);
				boolean bAudio = _Pager.getDevice().isSupportAudio(item);
				
				Message msg = new Message();
				Bundle bundle = new Bundle();
				msg.what = HANDLE_ID_UPDATE_SUPPORT_STATUS;
				msg.setData(bundle);
				bundle.putBoolean("PTZ_ON", (bPT | bZ));
				bundle.putBoolean("AUDIO", bAudio);
				
				_UIUpdateHandler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that initializes this class. Every
	 * case below changes views and relies on that being the main thread.
	 */
	public static Handler _UIUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			switch (msg.what) {
			case HANDLE_ID_SEEKBAR_PROGRESS:
				_seekbar.setProgress(bundle.getInt("PROGRESS"));
				break;
			// Toggles the bar for the current mode and always hides the other one; the pager's own
			// click listener uses the same logic.
			case HANDLE_ID_SWITCH_CONTROL_BAR:
				if (!_bGotTimeInfo) {
					_mediaControls.setVisibility(View.INVISIBLE);
					if (_playbackControls.getVisibility() == View.VISIBLE) {
						_playbackControls.setVisibility(View.INVISIBLE);
					} else {
						_playbackControls.setVisibility(View.VISIBLE);
					}
				} else {
					_playbackControls.setVisibility(View.INVISIBLE);
					if (_mediaControls.getVisibility() == View.VISIBLE) {
						_mediaControls.setVisibility(View.INVISIBLE);
					} else {
						_mediaControls.setVisibility(View.VISIBLE);
					}
				}
				break;
			case HANDLE_ID_UPDATE_SPEED_TEXT:
				_tvSpeed.setText(bundle.getString("SPEED"));
				break;
			// Hands the fetched day bits to the calendar adapter and redraws the grid. It then
			// hides the waiting dialog, which ends the wait started by updateHighlightArray or the
			// month links.
			case HANDLE_ID_UPDATE_DAY_PICKER:
			{				
				adapter.setDayEventStatus(_highlightDayArray);
				adapter.refreshDays();
				adapter.notifyDataSetChanged();
				handler.post(calendarUpdater);
				hideWaitingDlg();
			}
				break;
			// Invalidating the wheel makes its adapter rebuild item views, and getItem recolors
			// them from the current _highlightArray and _hour.
			case HANDLE_ID_UPDATE_MINUTE_WHEEL:
				mins.requestLayout();
				mins.invalidate();
				break;
			case HANDLE_ID_UPDATE_HOUR_WHEEL:
				hours.requestLayout();
				hours.invalidate();
				break;
			case HANDLE_ID_UPDATE_INTERVAL_WHEEL:
				intervals.requestLayout();
				intervals.invalidate();
				break;
			// The flag read from RM_Off chooses the icon: true gives record_on and false gives
			// record_off.
			case HANDLE_ID_UPDATE_RECORDING_MODE:
				boolean bIsOn = bundle.getBoolean("RM_Off");
				if (bIsOn) {
					_imgbtRecording.setImageResource(R.drawable.record_on);
				} else {
					_imgbtRecording.setImageResource(R.drawable.record_off);
				}
				_imgbtRecording.requestLayout();
				_imgbtRecording.invalidate();
				break;
			// The VISIBLE flag means "toggle" when true and "hide" when false, matching
			// updatePTUI.
			case HANDLE_ID_UPDATE_PT_GRID:
			{
				boolean bVisible = bundle.getBoolean("VISIBLE");
				if (bVisible) {
					if(_ptPanel.getVisibility() == View.VISIBLE)
						_ptPanel.setVisibility(View.INVISIBLE);
					else	
						_ptPanel.setVisibility(View.VISIBLE);
				} else {
					_ptPanel.setVisibility(View.INVISIBLE);
				}
			}	
			break;
			case HANDLE_ID_UPDATE_Z_GRID:
			{	
				boolean bVisible = bundle.getBoolean("VISIBLE");
				if (bVisible) {			
					if(_zPanel.getVisibility() == View.VISIBLE)
						_zPanel.setVisibility(View.INVISIBLE);
					else	
						_zPanel.setVisibility(View.VISIBLE);
				} else {
					_zPanel.setVisibility(View.INVISIBLE);
				}
			}	
			break;
			case HANDLE_ID_UPDATE_SOUND_STATUS:
			{
				boolean bSound = bundle.getBoolean("SOUND_ON");
				if(bSound) {
					_imgbtSound.setImageResource(R.drawable.sound_on);
				} else {
					_imgbtSound.setImageResource(R.drawable.sound_off);
				}
			}
			break;
	        // Each button shows only when its capability flag from updateSupportUI is true;
	        // otherwise it stays in the layout but is invisible.
	        case HANDLE_ID_UPDATE_SUPPORT_STATUS:
	  	  	  _imgbtPTZ.setVisibility( bundle.getBoolean("PTZ_ON")?View.VISIBLE:View.INVISIBLE);
	  	  	  _imgbtSound.setVisibility(bundle.getBoolean("AUDIO")?View.VISIBLE:View.INVISIBLE);
	        	break;
			case HANDLE_ID_UI_SHOW_WAITING:
				showWaitingDlg();
				break;
			case HANDLE_ID_UI_HIDE_WAITING:
				hideWaitingDlg();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getCalendarInfo();
	}
	/**
	 * Fills each field from its own Calendar.getInstance(); _month is 0-based and _hour uses the
	 * 24-hour field.
	 */
	public void getCalendarInfo(){
		_year = Calendar.getInstance().get(Calendar.YEAR);
		_month = Calendar.getInstance().get(Calendar.MONTH);
		_day = Calendar.getInstance().get(Calendar.DATE);
		_hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		_minute = Calendar.getInstance().get(Calendar.MINUTE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.device_view, container, false);
		UIDeviceChannelViewFragment._context = getActivity();

		initialView(view);
		initialPTZControl(view);
		return view;
	}

	/**
	 * Resets to live mode, binds every control-bar view to its static field and attaches the
	 * listeners. Listeners read _tvSpeed only when clicked, so assigning it last is enough.
	 */
	private void initialView(View view) {
		_bGotTimeInfo = false;
		_Pager = (UIDeviceChannelViewPager) view.findViewById(R.id.dv_snap);
		
		_Pager.setRowCount(1);
		_Pager.setColumnCount(1);
		_Pager.setOnPageChangeListener(this);
		// Tapping the video toggles the bar for the current mode directly on the UI thread, the
		// same as SWITCH_CONTROL_BAR.
		_Pager.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!_bGotTimeInfo) {
					_mediaControls.setVisibility(View.INVISIBLE);
					if (_playbackControls.getVisibility() == View.VISIBLE) {
						_playbackControls.setVisibility(View.INVISIBLE);
					} else {
						_playbackControls.setVisibility(View.VISIBLE);
					}
				} else {
					_playbackControls.setVisibility(View.INVISIBLE);
					if (_mediaControls.getVisibility() == View.VISIBLE) {
						_mediaControls.setVisibility(View.INVISIBLE);
					} else {
						_mediaControls.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		_playbackControls = (RelativeLayout) view.findViewById(R.id.playback_control_bar);
		_playbackControls.setOnClickListener(this);

		_imgbtPicker1 = (ImageButton) view.findViewById(R.id.playback_collection);
		registerImageButtonFilter(_imgbtPicker1);
		// Live-mode picker: it builds the dialog, shows it, then loads recordings for today's date
		// with a 1-based month.
		_imgbtPicker1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				initialDialog(v);
				alertDialog.show();
				updateHighlightArray(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH) + 1, Calendar.getInstance().get(Calendar.DATE));
			}
		});
		_imgbtRecording = (ImageButton) view.findViewById(R.id.playback_recording);
		registerImageButtonFilter(_imgbtRecording);
		// Runs the device call on the UI thread; the icon changes only when updateRecordingMode is
		// called.
		_imgbtRecording.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//change to auto
				_Pager.getDevice().setRecordingAuto(0);
			}
		});

		_imgbtSound = (ImageButton) view.findViewById(R.id.playback_sound);
		registerImageButtonFilter(_imgbtSound);
		// Reads the current channel's sound state from the device and requests the opposite.
		_imgbtSound.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final int item = getPager().getCurrentItem();
				Device dev = _Pager.getDevice();
				boolean bSound = dev.isSoundOn(item);
				updateSoundUI(!bSound);
			}
		});
		
		_imgbtPTZ = (ImageButton) view.findViewById(R.id.playback_ptz);
		registerImageButtonFilter(_imgbtPTZ);	
		// Support checks run on a worker thread. Each panel toggles when its feature is supported
		// and is hidden otherwise.
		_imgbtPTZ.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						boolean bPT = _Pager.getDevice().isSupportPT(getPager().getCurrentItem());
						boolean bZ = _Pager.getDevice().isSupportZoom(getPager().getCurrentItem());
						updatePTUI(bPT);
						updateZUI(bZ);
					}
				}).start();	
			}
		});

		_mediaControls = (RelativeLayout) view.findViewById(R.id.media_control_bar);
		_mediaControls.setOnClickListener(this);

		_seekbar = (SeekBar) view.findViewById(R.id.media_seekbar);
		_seekbar.setEnabled(false);

		_imgbtPicker2 = (ImageButton) view.findViewById(R.id.media_collection);
		registerImageButtonFilter(_imgbtPicker2);
		// initialDialog has already reset _year, _month and _day to the current time, so this also
		// loads today's recordings.
		_imgbtPicker2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				initialDialog(v);
				alertDialog.show();
				updateHighlightArray(_year, _month + 1, _day);
			}
		});

		_imgbtRewind = (ImageButton) view.findViewById(R.id.media_rewind);
		registerImageButtonFilter(_imgbtRewind);
		// Picks the supported speed just before the displayed label. With labels 1X, 2X, 4X and
		// "4X" shown, lastSpeed is "2X", which parses to 2 and sends F_2X. When the first label is
		// shown nothing is sent. When no label matches, the last label is sent.
		_imgbtRewind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String[] supportSpeeds = _Pager.getDevice().getSupportedSpeeds();
				String lastSpeed = null;
				for (String speedRate : supportSpeeds) {
					if (_tvSpeed.getText().toString().equals(speedRate)) {
						break;
					}
					lastSpeed = speedRate;
				}

				if (lastSpeed != null) {
					// Strips the X suffix and parses the number. Numbers outside the switch keep
					// the F_1X default.
					int speedData = Integer.valueOf(lastSpeed.replace("X", ""));
					DeviceConnector.PlaySpeedRate rate = PlaySpeedRate.F_1X;
					switch (speedData) {
					case 1:
						rate = PlaySpeedRate.F_1X;
						break;
					case 2:
						rate = PlaySpeedRate.F_2X;
						break;
					case 4:
						rate = PlaySpeedRate.F_4X;
						break;
					case 8:
						rate = PlaySpeedRate.F_8X;
						break;
					case 16:
						rate = PlaySpeedRate.F_16X;
						break;
					case 32:
						rate = PlaySpeedRate.F_32X;
						break;
					}

					// The label is not changed here; it follows updateSpeedText.
					_Pager.getDevice().speed(rate, getPager().getCurrentItem());
				}
			}
		});

		_imgbtPrev = (ImageButton) view.findViewById(R.id.media_previous);
		registerImageButtonFilter(_imgbtPrev);
		// Steps back on the current channel, then shows the play icon and flips _isPaused.
		_imgbtPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_Pager.getDevice().stepPrev(getPager().getCurrentItem());
				_imgbtPlay.setImageResource(R.drawable.av_play);
				_isPaused = !_isPaused;
			}
		});

		_imgbtPlay = (ImageButton) view.findViewById(R.id.media_play);
		registerImageButtonFilter(_imgbtPlay);
		// The icon shows the action the next click performs. The flag is flipped before the worker
		// thread starts, so the device receives the new state, and the label returns to 1X.
		_imgbtPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (_isPaused) {
					_imgbtPlay.setImageResource(R.drawable.av_pause);
				} else {
					_imgbtPlay.setImageResource(R.drawable.av_play);
				}

				_isPaused = !_isPaused;
				_tvSpeed.setText("1X");
				new Thread(new Runnable() {
					public void run() {
						_Pager.getDevice().pause(_isPaused, getPager().getCurrentItem());
					}
				}).start();
			}
		});

		_imgbtNext = (ImageButton) view.findViewById(R.id.media_next);
		registerImageButtonFilter(_imgbtNext);
		_imgbtNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_Pager.getDevice().stepNext(getPager().getCurrentItem());
				_imgbtPlay.setImageResource(R.drawable.av_play);
				_isPaused = !_isPaused;
			}
		});

		// Picks the supported speed just after the displayed label. For example, "2X" becomes "4X"
		// and sends F_4X. When the last label is shown or no label matches, nextSpeed stays null
		// and nothing is sent.
		_imgbtForward = (ImageButton) view.findViewById(R.id.media_fast_forward);
		registerImageButtonFilter(_imgbtForward);
		_imgbtForward.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String[] supportSpeeds = _Pager.getDevice().getSupportedSpeeds();
				String nextSpeed = null;
				boolean found = false;
				for (String speedRate : supportSpeeds) {
					if (found) {
						nextSpeed = speedRate;
						break;
					}
					if (_tvSpeed.getText().toString().equals(speedRate)) {
						found =  true;
					}
				}

				if (nextSpeed != null) {
					int speedData = Integer.valueOf(nextSpeed.replace("X", ""));
					DeviceConnector.PlaySpeedRate rate = PlaySpeedRate.F_1X;
					switch (speedData) {
					case 1:
						rate = PlaySpeedRate.F_1X;
						break;
					case 2:
						rate = PlaySpeedRate.F_2X;
						break;
					case 4:
						rate = PlaySpeedRate.F_4X;
						break;
					case 8:
						rate = PlaySpeedRate.F_8X;
						break;
					case 16:
						rate = PlaySpeedRate.F_16X;
						break;
					case 32:
						rate = PlaySpeedRate.F_32X;
						break;
					}

					_Pager.getDevice().speed(rate, getPager().getCurrentItem());
				}
			}
		});

		_tvSpeed = (TextView) view.findViewById(R.id.tvSpeed);
	}

	/**
	 * Clears both bit arrays and posts redraws first, so the new dialog opens with gray wheels and
	 * no marked days until updateHighlightArray refills them. Each call builds a new dialog and
	 * new wheel views and replaces the static references.
	 */
	private void initialDialog(View view) {

		if (_highlightDayArray != null) {
			_highlightDayArray.resetBits();
		}
		if (_highlightArray != null) {
			_highlightArray.resetBits();
		}
		refreshCalendar();
		_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UPDATE_HOUR_WHEEL);
		_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UPDATE_MINUTE_WHEEL);
		
        builder = new AlertDialog.Builder(getActivity());
        frameView = new FrameLayout(getActivity());
        builder.setView(frameView);
        alertDialog = builder.create();
		// Back does not close the dialog, but a touch outside it does.
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.LEFT;
		
    	LayoutInflater inflater = alertDialog.getLayoutInflater();
    	inflater.inflate(R.layout.calendar, frameView);
		
		// Resets _year, _month, _day, _hour and _minute to the current time, which the wheels
		// below show.
		getCalendarInfo();
		mins = (WheelView) frameView.findViewById(R.id.wheelViewMinute);
		// Minute wheel from 0 to 59. Index equals value, so setCurrentItem(_minute) selects the
		// current minute, and items are colored from the bits of hour _hour.
		minAdapter = new NumericWheelAdapterEx(getActivity(), 0, 59, "%02d", false);
		minAdapter.setItemResource(R.layout.wheel_text_item);
		minAdapter.setItemTextResource(R.id.text);
		mins.setViewAdapter(minAdapter);
		mins.setCyclic(true);
		mins.setVisibleItems(6);
		mins.setCurrentItem(_minute);
		mins.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			// Stores the minute the Play button checks and redraws the minute wheel.
			@Override
			public void onScrollingFinished(WheelView wheel) {
				_minute = wheel.getCurrentItem();
				_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UPDATE_MINUTE_WHEEL);
			}
		});

		hours = (WheelView) frameView.findViewById(R.id.wheelViewHour);
		hourAdapter = new NumericWheelAdapterEx(getActivity(), 0, 23, "%02d", true);
		hourAdapter.setItemResource(R.layout.wheel_text_item);
		hourAdapter.setItemTextResource(R.id.text);
		hours.setViewAdapter(hourAdapter);
		hours.setCyclic(true);
		hours.setVisibleItems(6);
		hours.setCurrentItem(_hour);
		hours.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			// The minute colors depend on _hour, so both wheels are redrawn after an hour change.
			@Override
			public void onScrollingFinished(WheelView wheel) {
				_hour = wheel.getCurrentItem();
				_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UPDATE_HOUR_WHEEL);
				_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UPDATE_MINUTE_WHEEL);
			}
		});

		intervals = (WheelView) frameView.findViewById(R.id.wheelViewInterval);
		// The interval wheel is never positioned, so it starts at index 0, which is "01".
		intervalAdapter = new IntervalArrayWheelAdapter<String>(getActivity(), intValues);
		intervalAdapter.setItemResource(R.layout.wheel_text_item);
		intervalAdapter.setItemTextResource(R.id.text);
		intervals.setViewAdapter(intervalAdapter);
		intervals.setCyclic(false);
		intervals.setVisibleItems(6);
		intervals.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// Redraws so the adapter moves the red color to the new selection.
				_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UPDATE_INTERVAL_WHEEL);
			}
		});

		_btnPlay = (Button) frameView.findViewById(R.id.btnPlay);
		// Playback starts only if the chosen minute has a recorded bit; otherwise the dialog just
		// closes. The check uses _hour and _minute, which the scroll listeners keep in step with
		// the wheel positions used below.
		_btnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!checkMinuteHighlightAtIdx(_hour, _minute)) {
					alertDialog.dismiss();
					return;
				}

				Calendar calendar = Calendar.getInstance();
				// set() leaves the seconds field unchanged, so the start time carries the seconds
				// of the current clock.
				calendar.set(_year, _month, _day, hours.getCurrentItem(), mins.getCurrentItem());

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
				// The interval in seconds becomes the seekbar max. The end time adds the interval
				// plus 2 seconds: "05" gives max 300 and an end 302000 ms after the start, so
				// 10:00:00 runs to 10:05:02.
				int nInterval = Integer.valueOf(intValues[intervals.getCurrentItem()]) * 60;
				_seekbar.setProgress(0);
				_seekbar.setMax(nInterval);
				nInterval = (nInterval * 1000) + 2000;
				String strStartTime =  sdf.format(calendar.getTime());
				calendar.setTimeInMillis(calendar.getTimeInMillis() + nInterval);
				String strEndTime = sdf.format(calendar.getTime());
				LogEx.i(TAG, "Playback: " + strStartTime + " to " + strEndTime);
				
				_Pager.getDevice().setSoundOn(getPager().getCurrentItem(), true);
				_Pager.getDevice().play(PlayMode.Playback, getPager().getCurrentItem(), strStartTime, strEndTime);
				// The mode flag must be true before SWITCH_CONTROL_BAR is handled, so the handler
				// toggles the media bar rather than the picker bar.
				_bGotTimeInfo = true;
				_isPaused = false;
				_imgbtPlay.setImageResource(R.drawable.av_pause);
				_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_SWITCH_CONTROL_BAR);
				_tvSpeed.setText("1X"); // reset Speed text
				alertDialog.dismiss();
			}
		});
		// Text and background follow the finger. Returning false lets the click listener still
		// fire.
		_btnPlay.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					_btnPlay.setTextColor(Color.WHITE);
					_btnPlay.setBackgroundResource(R.drawable.round_button_focus);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					_btnPlay.setTextColor(0xff020099);
					_btnPlay.setBackgroundResource(R.drawable.round_button_normal);
				}
				return false;
			}
		});

		// The grid starts at the current month. The adapter is built on this same Calendar, so
		// prev/next changes to it move the grid.
		_calendar = Calendar.getInstance();

		items = new ArrayList<String>();		
		adapter = new CalendarAdapter(view.getContext(), _calendar);
		GridView gridview = (GridView) frameView.findViewById(R.id.gridview);
		gridview.setAdapter(adapter);
		handler = new Handler();
		handler.post(calendarUpdater);

		final TextView title = (TextView) frameView.findViewById(R.id.title);
		title.setText(android.text.format.DateFormat.format("yyyy - MMM", _calendar));

		TextView previous = (TextView) frameView.findViewById(R.id.previous);
		previous.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Called on the UI thread, so it shows the dialog directly. The DAY_PICKER message
				// from refreshCalendar hides it after the fetch.
				showWaitingDlg();
				if (_highlightDayArray != null) {
					_highlightDayArray.resetBits();
				}
				if (_highlightArray != null) {
					_highlightArray.resetBits();
				}
				int yy;
				int mm;
				// From the first month (0) it wraps to the last month (11) of the previous year;
				// otherwise it steps back one month. The day is set to 1 so the change never runs
				// past a short month.
				if (_calendar.get(Calendar.MONTH) == _calendar.getActualMinimum(Calendar.MONTH)) {
					yy = _calendar.get(Calendar.YEAR) - 1;
					mm = _calendar.getActualMaximum(Calendar.MONTH);

					_calendar.set(yy, mm, 1);
				} else {
					yy = _calendar.get(Calendar.YEAR);
					mm = _calendar.get(Calendar.MONTH) - 1;

					_calendar.set(yy, mm, 1);
				}

				final int targetYear = yy;
				final int targetMonth = mm;
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Three attempts with a 1-based month. The title below updates at once,
						// before the fetch finishes.
						for (int i = 0; i < 3; i++) {
							_highlightDayArray = _Pager.getDevice().getRecordedDays(getPager().getCurrentItem(), targetYear, targetMonth + 1);
							if (_highlightDayArray != null) {
								break;
							}
						}

						refreshCalendar();
					}
				}).start();

				title.setText(android.text.format.DateFormat.format("yyyy - MMM", _calendar));
			}
		});

		TextView next = (TextView) frameView.findViewById(R.id.next);
		next.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showWaitingDlg();
				if (_highlightDayArray != null) {
					_highlightDayArray.resetBits();
				}
				if (_highlightArray != null) {
					_highlightArray.resetBits();
				}

				int yy;
				int mm;
				// From the last month it wraps to the first month of the next year; otherwise it
				// steps forward one month, always on day 1.
				if (_calendar.get(Calendar.MONTH) == _calendar.getActualMaximum(Calendar.MONTH)) {
					yy = _calendar.get(Calendar.YEAR) + 1;
					mm = _calendar.getActualMinimum(Calendar.MONTH);

					_calendar.set(yy, mm, 1);
				} else {
					yy = _calendar.get(Calendar.YEAR);
					mm = _calendar.get(Calendar.MONTH) + 1;

					_calendar.set(yy, mm, 1);
				}

				final int targetYear = yy;
				final int targetMonth = mm;
				new Thread(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < 3; i++) {
							_highlightDayArray = _Pager.getDevice().getRecordedDays(getPager().getCurrentItem(), targetYear, targetMonth + 1);
							if (_highlightDayArray != null) {
								break;
							}
						}

						refreshCalendar();
					}
				}).start();

				title.setText(android.text.format.DateFormat.format("yyyy - MMM", _calendar));
			}
		});

		gridview.setOnItemClickListener(new OnItemClickListener() {
			// Cells with empty text are padding outside the month and are ignored. A real day
			// becomes the selection and loads that day's recorded minutes.
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				TextView date = (TextView) v.findViewById(R.id.date);
				// instanceof also rejects a missing date view.
				if (date instanceof TextView && !date.getText().equals("")) {
					int year = _calendar.get(Calendar.YEAR);
					int month = _calendar.get(Calendar.MONTH);
					int day = Integer.valueOf(date.getText().toString());
					adapter.setSelectDay(year, month, day);
					_year = year;
					_month = month;
					_day = day;
					updateHighlightArray(_year, _month + 1, _day);
				}
			}
		});
	}

	/**
	 * Each direction and zoom button uses this fragment as its click listener, which sends the
	 * move, and as its touch listener, which sets the text color.
	 */
	private void initialPTZControl(View view) {

		btUp = (Button) view.findViewById(R.id.channel_up);
		btUp.setOnClickListener(this);
		btUp.setOnTouchListener(this);

		btDown = (Button) view.findViewById(R.id.channel_down);
		btDown.setOnClickListener(this);
		btDown.setOnTouchListener(this);

		btLeft = (Button) view.findViewById(R.id.channel_left);
		btLeft.setOnClickListener(this);
		btLeft.setOnTouchListener(this);

		btLeftDown = (Button) view.findViewById(R.id.channel_leftdown);
		btLeftDown.setOnClickListener(this);
		btLeftDown.setOnTouchListener(this);

		btLeftUp = (Button) view.findViewById(R.id.channel_leftup);
		btLeftUp.setOnClickListener(this);
		btLeftUp.setOnTouchListener(this);

		btRight = (Button) view.findViewById(R.id.channel_right);
		btRight.setOnClickListener(this);
		btRight.setOnTouchListener(this);

		btRightUp = (Button) view.findViewById(R.id.channel_rightup);
		btRightUp.setOnClickListener(this);
		btRightUp.setOnTouchListener(this);

		btRightDown = (Button) view.findViewById(R.id.channel_rightdown);
		btRightDown.setOnClickListener(this);
		btRightDown.setOnTouchListener(this);

		btZoomIn = (Button) view.findViewById(R.id.channel_zoom_up);
		btZoomIn.setOnClickListener(this);
		btZoomIn.setOnTouchListener(this);

		btZoomOut = (Button) view.findViewById(R.id.channel_zoom_down);
		btZoomOut.setOnClickListener(this);
		btZoomOut.setOnTouchListener(this);		
		
		_ptPanel = (GridLayout) view.findViewById(R.id.pt_panel);
		_zPanel = (GridLayout) view.findViewById(R.id.z_panel);
	}
	
	/**
	 * Must run after initialDialog, which creates items and adapter. It hands the adapter an empty
	 * list and refreshes the grid.
	 */
	public static Runnable calendarUpdater = new Runnable() {

		@Override
		public void run() {
			items.clear();
			
			adapter.setItems(items);
			adapter.notifyDataSetChanged();
		}
		
	};
	/**
	 * Only posts messages, so worker threads can call it. The DAY_PICKER message also hides the
	 * waiting dialog.
	 */
	public void refreshCalendar() {

		_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UPDATE_HOUR_WHEEL);
		_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UPDATE_MINUTE_WHEEL);
		_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UPDATE_DAY_PICKER);
	}

	/**
	 * An hour is marked when any of its 60 minute bits is set; hour 2 scans bits 120 to 179. A
	 * null array gives false.
	 */
	public boolean checkHourHighlightAtIdx(int idx) {
		boolean bFound = false;
		if (_highlightArray != null) {
			int start = idx * 60;
			int end = start + 60;
			for (int n = start; n < end; n++) {
				if (_highlightArray.isBitSet(n)) {
					bFound = true;
					break;
				}
			}
		}
		return bFound;
	}

	/**
	 * Tests the single bit hour * 60 + idx, so 13:05 checks bit 785. A null array gives false.
	 */
	public boolean checkMinuteHighlightAtIdx(int hour, int idx) {
		boolean bFound = false;
		if (_highlightArray != null) {
			int min = hour * 60 + idx;
			if (_highlightArray.isBitSet(min)) {
				bFound = true;
			}
		}
		return bFound;
	}
	/**
	 * Starts the icon with the identity filter and replaces any earlier touch listener on the
	 * button. Only DOWN and UP change the tint, and returning false lets click listeners still
	 * fire.
	 */
	public void registerImageButtonFilter(final ImageButton imgBtn) {
		imgBtn.setColorFilter(new ColorMatrixColorFilter(BUTTON_RELEASED));
		
		imgBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					imgBtn.setColorFilter(new ColorMatrixColorFilter(BUTTON_PRESSED));
					
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					imgBtn.setColorFilter(new ColorMatrixColorFilter(BUTTON_RELEASED));
				}
				return false;
			}
		});
	}
	
	/**
	 * Must run on the UI thread. It does nothing while a dialog is already up.
	 */
	private static void showWaitingDlg() {
		if (waitingDialog == null) {
			waitingDialog = ProgressDialog.show(UIDeviceChannelViewFragment._context, "", "Loading...Please wait..", false);
		}
	}

	/**
	 * A failed dismiss is printed. The reference is cleared either way, so the next show request
	 * can create a new dialog.
	 */
	private static void hideWaitingDlg() {
		if (waitingDialog != null) {
            try{
            	waitingDialog.dismiss();
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
			waitingDialog = null;
		}
	}

	/**
	 * Posting versions of show and hide for callers off the UI thread.
	 */
	public void PostToShowWaitingDlg() {
		_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UI_SHOW_WAITING);
	}

	public void PostToHideWaitingDlg() {
		_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UI_HIDE_WAITING);
	}
	
	/**
	 * Any event other than UP, including moves, turns the PTZ button text red; UP turns it white
	 * again.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		Button btnTouch = (Button) v;

		if (event.getAction() == MotionEvent.ACTION_UP) {
			btnTouch.setTextColor(Color.WHITE);
		} else {
			btnTouch.setTextColor(Color.RED);
		}

		return false;
	}


	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		_Pager.getDevice().setAllSoundOn(false);
		if (_mediaControls.getVisibility() == View.VISIBLE) {
			if (_isSoundOn)
				_Pager.getDevice().setSoundOn(position, true);
		} else {
			updateSoundUI(false);
		}
		_bGotTimeInfo = false;
		updateControlbarStatus(false);
		updatePTUI(false);
		updateZUI(false);
		updateSupportUI(position);
	}

	public void onClick(final View v) {
		// Runs on a worker thread because every branch calls the device. The two control bars also
		// use this listener; they match no branch and only fetch the move speed. Each PTZ move
		// posts the waiting dialog before sending the command at the channel's move speed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int ch = getPager().getCurrentItem();
				int speed = _Pager.getDevice().ptz_getMoveSpeed(ch);
				if (v == btUp) {
					_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UI_SHOW_WAITING);
					_Pager.getDevice().ptz_Up(speed, getPager().getCurrentItem());
				} else if (v == btDown) {
					_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UI_SHOW_WAITING);
					_Pager.getDevice().ptz_Down(speed, getPager().getCurrentItem());
				} else if (v == btLeft) {
					_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UI_SHOW_WAITING);
					_Pager.getDevice().ptz_Left(speed, getPager().getCurrentItem());
				} else if (v == btLeftDown) {
					_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UI_SHOW_WAITING);
					_Pager.getDevice().ptz_DownLeft(speed, getPager().getCurrentItem());
				} else if (v == btLeftUp) {
					_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UI_SHOW_WAITING);
					_Pager.getDevice().ptz_UpLeft(speed, getPager().getCurrentItem());
				} else if (v == btRight) {
					_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UI_SHOW_WAITING);
					_Pager.getDevice().ptz_Right(speed, getPager().getCurrentItem());
				} else if (v == btRightUp) {
					_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UI_SHOW_WAITING);
					_Pager.getDevice().ptz_UpRight(speed, getPager().getCurrentItem());
				} else if (v == btRightDown) {
					_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UI_SHOW_WAITING);
					_Pager.getDevice().ptz_DownRight(speed, getPager().getCurrentItem());
				} else if (v == btZoomIn) {
					_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UI_SHOW_WAITING);
					_Pager.getDevice().ptz_ZoomIn(speed, getPager().getCurrentItem());
				} else if (v == btZoomOut) {
					_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UI_SHOW_WAITING);
					_Pager.getDevice().ptz_ZoomOut(speed, getPager().getCurrentItem());
				}
			}
		}).start();
	}

	/**
	 * Inner class, so it reads the fragment's _hour and the shared _highlightArray at draw time.
	 * Wheels redraw after the array or hour changes.
	 */
	public class NumericWheelAdapterEx extends NumericWheelAdapter {
		private boolean bIsHour = false;

		/**
		 * bHour chooses whether an index is tested as a whole hour or as a minute of _hour.
		 */
		public NumericWheelAdapterEx(Context context, int minValue, int maxValue, String format, boolean bHour) {
			super(context, minValue, maxValue, format);
			bIsHour = bHour;
		}

		/**
		 * Colors the item red when recordings exist for that hour or minute,
		 * gray otherwise.
		 */
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {

			View view = super.getItem(index, cachedView, parent);
			TextView text = (TextView) view.findViewById(R.id.text);

			if (_highlightArray != null) {
				if (bIsHour) {
					if (checkHourHighlightAtIdx(index)) {
						text.setTextColor(Color.RED);
					} else {
						text.setTextColor(Color.GRAY);
					}
				} else {
					if (checkMinuteHighlightAtIdx(_hour, index)) {
						text.setTextColor(Color.RED);
					} else {
						text.setTextColor(Color.GRAY);
					}
				}
			} else {
				text.setTextColor(Color.GRAY);
			}

			return view;
		}
	}

	/**
	 * Inner class that colors only the interval wheel's current item red. It relies on the static
	 * intervals being set before the wheel first draws, which initialDialog does before attaching
	 * the adapter.
	 */
	public class IntervalArrayWheelAdapter<T> extends ArrayWheelAdapter<T> {
		public IntervalArrayWheelAdapter(Context context, T[] items) {
			super(context, items);
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			View view = super.getItem(index, convertView, parent);
			TextView text = (TextView) view.findViewById(R.id.text);

			// highlight the selected interval
			if (index == intervals.getCurrentItem()) {
				text.setTextColor(Color.RED);
			} else {
				text.setTextColor(Color.GRAY);
			}

			return view;
		}
	}
}
