/*
 * Adapts a nine-channel recorder's live, playback and control clients to the DeviceConnector
 * interface, with all three given the same host and credentials. The live and playback clients
 * call back into onReceiveData with a raw header and payload, which is decoded, mapped from its
 * one-bit device mask to a channel index and passed to that channel, while timed video frames
 * drive a playback time code measured from the first timed frame. play() stops one client before
 * starting the other, and mediaPlayRequestStatus turns start results into listener calls, starting
 * a recording-mode poll after a successful live start. Playback state fields are shared by client
 * callbacks, the caller, the timer thread and the worker threads started by the step and speed
 * methods.
 */
package com.drarano.Mydlink_View_NVR.model.DNR312L;

import ___com.testActivity.LogEx;
import ___com.testActivity.SmartTool;

import android.graphics.Bitmap;
import android.util.Log;

import com.drarano.Mydlink_View_NVR.BitArrayBufferEx;
import com.drarano.Mydlink_View_NVR.model.ApproStreamAudioHeader;
import com.drarano.Mydlink_View_NVR.model.ApproStreamVideoHeader;
import com.drarano.Mydlink_View_NVR.model.DeviceConnector;
import com.drarano.Mydlink_View_NVR.model.IStreamSourceListener;
import com.drarano.Mydlink_View_NVR.model.VideoDecoder;
import com.drarano.Mydlink_View_NVR.sources.Appro312L_Controller;
import com.drarano.Mydlink_View_NVR.sources.Appro312L_LiveClient;
import com.drarano.Mydlink_View_NVR.sources.Appro312L_PlaybackClient;
import com.drarano.Mydlink_View_NVR.sources.ApproClientDefines;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DNR312L_Connector extends DeviceConnector implements
		IStreamSourceListener {
	/**
	 * Nine channels: the channel count, the size of the timer arrays, and sDevID masks up to
	 * 0x100, which is index 8.
	 */
	static private final int num_of_channel = 9;
	/**
	 * Gates activate(): live streaming starts only while this is false, and deactivate() and
	 * destroy() set it back.
	 */
	private boolean _isActivated = false;
	private boolean _isPlaying = false;
	private boolean _isPaused = false;
	/**
	 * lTimeSec of the first timed frame since the last reset; time codes are offsets from it, so a
	 * first frame at 1000 and a later one at 1007 give a time code of 7.
	 */
	private long _startPlaybackTime = 0;
	private long _lastPlaybackTime = 0;
	/**
	 * Offset in seconds from _startPlaybackTime, kept in step with onTimeCode; stepNext and
	 * stepPrev seek from it.
	 */
	private int _currPlaybackTime = 0;
	/**
	 * Decides which client stop() stops and whether pause() and speed() act at all; set back to
	 * Unknown by stop, deactivate and destroy.
	 */
	private PlayMode _lastPlayMode = PlayMode.Unknown;
	private Appro312L_LiveClient _liveClient = null;
	private Appro312L_PlaybackClient _playbackClient = null;
	private Appro312L_Controller _controlClient = null;

	/**
	 * Created together by startheckingTask and cancelled together by stopCheckingTask, because a
	 * cancelled Timer or TimerTask cannot be scheduled again.
	 */
	private Timer _timer = null;
	private CheckRecordingModeTask _checkTask = null;

	// per-channel timestamps of the last frame, used for performance logging
	private long[] audio_timer = new long[num_of_channel];
	private long[] video_timer = new long[num_of_channel];

	/**
	 * The live and playback clients report to this object, so their status and data arrive in
	 * mediaPlayRequestStatus and onReceiveData; the control client only serves PTZ and capability
	 * queries.
	 */
	public DNR312L_Connector(String host, int port, String account,
			String password) {
		super(host, port, account, password);
		setChannelCount(num_of_channel);

		_liveClient = new Appro312L_LiveClient();
		_liveClient.setHostInfo(host, port, account, password);
		_liveClient.setListenr(this);

		_playbackClient = new Appro312L_PlaybackClient();
		_playbackClient.setHostInfo(host, port, account, password);
		_playbackClient.setListenr(this);

		_controlClient = new Appro312L_Controller();
		_controlClient.setHostInfo(host, port, account, password);
	}

	/**
	 * Forwards to every client so the three always address the same device.
	 */
	@Override
	public void setHostInfo(String host, int port) {
		_liveClient.setHostInfo(host, port);
		_playbackClient.setHostInfo(host, port);
		_controlClient.setHostInfo(host, port);
	}

	@Override
	public void setHostInfo(String host, int port, String account,
			String password) {
		_liveClient.setHostInfo(host, port, account, password);
		_playbackClient.setHostInfo(host, port, account, password);
		_controlClient.setHostInfo(host, port, account, password);
	}

	@Override
	public void onReceiveSegment(Bitmap bmp) {
	}

	@Override
	public void onError() {
	}

	@Override
	public void onFinish() {
	}

	/**
	 * Nulls both references after cancelling so the next startheckingTask builds new objects
	 * instead of reusing cancelled ones.
	 */
	private void stopCheckingTask() {
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}

		if (_checkTask != null) {
			_checkTask.cancel();
			_checkTask = null;
		}
	}

	/**
	 * Only creates what is missing and schedules nothing; the caller schedules _checkTask on
	 * _timer afterwards.
	 */
	private void startheckingTask() {
		if (_timer == null)
			_timer = new Timer();

		if (_checkTask == null)
			_checkTask = new CheckRecordingModeTask();
	}

	/**
	 * Maps each start status to a listener call; any status not tested here is ignored. These
	 * branches call _listener without a null check, so a listener has to be set before streaming
	 * starts.
	 */
	@Override
	public void mediaPlayRequestStatus(int channelNumber, String start,
			String end, ApproClientDefines.ApproMediaPlayStatus errorCode) {

		if (errorCode == ApproClientDefines.ApproMediaPlayStatus.Status_Live_Success_And_Start) {
			// Cancelling first matters: Timer.scheduleAtFixedRate throws IllegalStateException for
			// a task that is already scheduled, so a second live success would fail without fresh
			// objects.
			stopCheckingTask();

			startheckingTask();

			// poll the recording mode every 5 seconds
			_timer.scheduleAtFixedRate(_checkTask, 100, 5000);
		} else if (errorCode == ApproClientDefines.ApproMediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error) {
			_listener
					.onLiveStartPlayFail(
							channelNumber,
							DeviceConnectorError.DeviceConnectorError_Connection_Error);
		} else if (errorCode == ApproClientDefines.ApproMediaPlayStatus.Status_Live_Get_ID_Failed) {
			_listener
					.onLiveStartPlayFail(channelNumber,
							DeviceConnectorError.DeviceConnectorError_Too_Many_Users);
		} else if (errorCode == ApproClientDefines.ApproMediaPlayStatus.Status_Playback_Success_And_Start) {
			// The origin is cleared again here: a late live frame may have taken it after play().
			_startPlaybackTime = _lastPlaybackTime = 0;
			// Set only here on success; stepNext, stepPrev, gotoTime and pause all do nothing
			// while it is false.
			_isPlaying = true;
			_listener.onPlaybackStartPlay(channelNumber, start, end);
		} else if (errorCode == ApproClientDefines.ApproMediaPlayStatus.Status_Playback_Start_Failed_By_Connection_Error) {
			_isPlaying = false;
			_listener
					.onPlaybackStartPlayFail(
							channelNumber,
							DeviceConnectorError.DeviceConnectorError_Connection_Error);
		} else if (errorCode == ApproClientDefines.ApproMediaPlayStatus.Status_Playback_Get_ID_Failed) {
			_isPlaying = false;
			_listener
					.onPlaybackStartPlayFail(channelNumber,
							DeviceConnectorError.DeviceConnectorError_Too_Many_Users);
		} else if (errorCode == ApproClientDefines.ApproMediaPlayStatus.Status_Playback_No_Data) {
			_isPlaying = false;
			_listener
					.onPlaybackStartPlayFail(channelNumber,
							DeviceConnectorError.DeviceConnectorError_No_Data);
		}
	}

	@Override
	public void onReceiveData(byte[] packet, byte[] header, boolean bAudio) {
		if (bAudio) {
			VideoDecoder.AudioType audioType = VideoDecoder.AudioType.AudioTypeUnknown;
			ApproStreamAudioHeader streamAudioHeader = new ApproStreamAudioHeader();
			streamAudioHeader.setHeader(header);

			switch ((int) streamAudioHeader.lCodingType) {
			case ApproStreamAudioHeader._AUDIOFMT_G711u:
				audioType = VideoDecoder.AudioType.AudioTypeG711u;
				break;
			case ApproStreamAudioHeader._AUDIOFMT_G711a:
				audioType = VideoDecoder.AudioType.AudioTypeG711a;
				break;
			case ApproStreamAudioHeader._AUDIOFMT_G726:
				audioType = VideoDecoder.AudioType.AudioTypeg726;
				break;
			case ApproStreamAudioHeader._AUDIOFMT_AAC:
				audioType = VideoDecoder.AudioType.AudioTypeAAC;
				break;
			case ApproStreamAudioHeader._AUDIOFMT_AMR:
				audioType = VideoDecoder.AudioType.AudioTypeAMR;
				break;
			case ApproStreamAudioHeader._AUDIOFMT_PCM:
				audioType = VideoDecoder.AudioType.AudioTypePCM;
				break;
			default:
				return;
			}

			// sDevID is a one-bit channel mask; map it to a channel index
			int channel_number = 0;
			// An sDevID that is not exactly one of these nine bits falls through and leaves
			// channel 0.
			switch (streamAudioHeader.sDevID) {
			case 0x00000001:
				channel_number = 0;
				break;
			case 0x00000002:
				channel_number = 1;
				break;
			case 0x00000004:
				channel_number = 2;
				break;
			case 0x00000008:
				channel_number = 3;
				break;
			case 0x00000010:
				channel_number = 4;
				break;
			case 0x00000020:
				channel_number = 5;
				break;
			case 0x00000040:
				channel_number = 6;
				break;
			case 0x00000080:
				channel_number = 7;
				break;
			case 0x00000100:
				channel_number = 8;
				break;
			}

			// In performance mode audio is not delivered; only the gap since the previous audio
			// frame on the channel is logged, and the first frame, with a stored time of 0, logs
			// nothing.
			if (SmartTool._bCheck312LPerformance) {
				if (audio_timer[channel_number] != 0) {
					long span = System.currentTimeMillis()
							- audio_timer[channel_number];
					Log.e("", String.format(Locale.US,
							"audio%d %d", channel_number, span));
				}

				audio_timer[channel_number] = System.currentTimeMillis();
			} else {
				getChannelAt(channel_number).onReceiveAudioData(packet,
						audioType, (int) streamAudioHeader.lSampleRate,
						(int) streamAudioHeader.lSampleBits,
						streamAudioHeader.sChannel);

				LogEx.i("",
						String.format(
								Locale.US,
								"onReceiveAudioData( %s ) - audioType:%s, Rate:%d, Bits:%d, Channel:%d",
								channel_number, audioType.toString(),
								streamAudioHeader.lSampleRate,
								streamAudioHeader.lSampleBits,
								streamAudioHeader.sChannel));
			}

		} else {
			VideoDecoder.VideoType videoType = VideoDecoder.VideoType.VideoTypeUnknown;
			ApproStreamVideoHeader streamVideoHeader = new ApproStreamVideoHeader();
			streamVideoHeader.setHeader(header);

			switch ((int) streamVideoHeader.lCodingType) {
			case ApproStreamVideoHeader._VIDEOFMT_MPEG4I:
			case ApproStreamVideoHeader._VIDEOFMT_MPEG4P:
			case ApproStreamVideoHeader._VIDEOFMT_MPEG4B:
				videoType = VideoDecoder.VideoType.VideoTypeMPEG4;
				break;
			case ApproStreamVideoHeader._VIDEOFMT_H264I:
			case ApproStreamVideoHeader._VIDEOFMT_H264P:
				videoType = VideoDecoder.VideoType.VideoTypeH264;
				break;
			case ApproStreamVideoHeader._VIDEOFMT_JPEG:
				videoType = VideoDecoder.VideoType.VideoTypeMJPEG;
				break;
			default:
				return;
			}
			// sDevID is a one-bit channel mask; map it to a channel index
			int channel_number = 0;
			switch (streamVideoHeader.sDevID) {
			case 0x00000001:
				channel_number = 0;
				break;
			case 0x00000002:
				channel_number = 1;
				break;
			case 0x00000004:
				channel_number = 2;
				break;
			case 0x00000008:
				channel_number = 3;
				break;
			case 0x00000010:
				channel_number = 4;
				break;
			case 0x00000020:
				channel_number = 5;
				break;
			case 0x00000040:
				channel_number = 6;
				break;
			case 0x00000080:
				channel_number = 7;
				break;
			case 0x00000100:
				channel_number = 8;
				break;
			}

			// A play speed of 0 ends the stream: in playback mode the playback client is stopped
			// and the stop reported; in any other mode the frame is just dropped.
			if (streamVideoHeader.lPlaySpeed == 0) {
				if (_lastPlayMode == PlayMode.Playback) {
					_playbackClient.stopStream();

					if (_listener != null) {
						_listener.onPlaybackStop(channel_number);
					}
				}
				return;
			}

			// skip frames without a valid size
			if (streamVideoHeader.sWidth == 0 || streamVideoHeader.sHeight == 0) {
				return;
			}

			// Only frames with a timestamp move the time code; channelID is the one-based form of
			// the index, e.g. mask 0x04 gives index 2 and channelID 3.
			if (streamVideoHeader.lTimeSec != 0) {
				int channelID = channel_number + 1;
				switch (streamVideoHeader.sDevID) {
				case 0x00000001:
					channel_number = 0;
					break;
				case 0x00000002:
					channel_number = 1;
					break;
				case 0x00000004:
					channel_number = 2;
					break;
				case 0x00000008:
					channel_number = 3;
					break;
				case 0x00000010:
					channel_number = 4;
					break;
				case 0x00000020:
					channel_number = 5;
					break;
				case 0x00000040:
					channel_number = 6;
					break;
				case 0x00000080:
					channel_number = 7;
					break;
				case 0x00000100:
					channel_number = 8;
					break;
				}

				// The first timed frame after play() or stop() cleared the origin becomes the zero
				// point.
				if (_startPlaybackTime == 0) {
					_startPlaybackTime = streamVideoHeader.lTimeSec;
				}

				// Reports once per new second: with origin 1000, frames at 1000, 1000 and 1003
				// give onTimeCode 0 and then 3, and _currPlaybackTime becomes 3.
				if (_lastPlaybackTime != streamVideoHeader.lTimeSec) {
					_lastPlaybackTime = streamVideoHeader.lTimeSec;
					if (_listener != null) {
						_listener
								.onTimeCode(channelID, _lastPlaybackTime
										- _startPlaybackTime);
					}

					_currPlaybackTime = (int) (_lastPlaybackTime - _startPlaybackTime);
				}
			}

			// Frames for a channel that getChannelAt does not return are dropped; performance mode
			// logs video gaps instead of decoding, like the audio path.
			if (getChannelAt(channel_number) != null) {
				if (SmartTool._bCheck312LPerformance) {
					if (video_timer[channel_number] != 0) {
						long span = System.currentTimeMillis()
								- video_timer[channel_number];
						Log.e("",
								String.format(Locale.US, "video%d %d",
										channel_number, span));
					}

					video_timer[channel_number] = System.currentTimeMillis();
				} else
					getChannelAt(channel_number).onReceiveVideoData(packet,
							videoType);
			}
		}
	}

	/**
	 * Stops the other client before starting the requested one. For playback the time origin and
	 * pause state are cleared and _isPlaying stays false until the success status arrives. Returns
	 * false only for modes other than Live and Playback.
	 */
	@Override
	public boolean play(PlayMode mode, int channel_number, String start,
			String end) {
		boolean bRet = false;
		if (mode == PlayMode.Live) {
			_playbackClient.stopStream();
			_liveClient.startStream();
			_lastPlayMode = mode;
			bRet = true;
		} else if (mode == PlayMode.Playback) {
			_liveClient.stopStream();
			_startPlaybackTime = 0;
			_lastPlaybackTime = 0;
			_isPaused = false;
			_isPlaying = false;
			_playbackClient.startStream(channel_number, start, end);
			_lastPlayMode = mode;
			bRet = true;
		}

		return bRet;
	}

	/**
	 * Runs on a new thread: pauses if needed, then seeks one second past the current offset. The
	 * client gets the relative offset but the listener gets absolute seconds: with origin 1000 and
	 * last frame 1005, it calls gotoTime(6) and reports 1006.
	 */
	@Override
	public void stepNext(final int channel_number) {
		if (!_isPlaying)
			return;

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!_isPaused)
					pause(true, channel_number);

				long stepPlaybackTime = _lastPlaybackTime + 1;
				_playbackClient.gotoTime(_currPlaybackTime + 1);

				if (_listener != null)
					_listener.onPlaybackStepNext(channel_number, stepPlaybackTime);
			}
		}).start();

	}

	/**
	 * Mirror of stepNext: with origin 1000 and last frame 1005, it seeks to offset 4 and reports
	 * 1004.
	 */
	@Override
	public void stepPrev(final int channel_number) {
		if (!_isPlaying)
			return;

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!_isPaused)
					pause(true, channel_number);

				long stepPlaybackTime = _lastPlaybackTime - 1;
				_playbackClient.gotoTime(_currPlaybackTime - 1);

				if (_listener != null)
					_listener.onPlaybackStepPrev(channel_number, stepPlaybackTime);
			}
		}).start();
	}

	/**
	 * Runs on the caller's thread and pauses first. gotoPlaybackTime is an offset from the origin;
	 * with origin 1000 and offset 30 the listener gets 1030, and only when the client's gotoTime
	 * returns true.
	 */
	@Override
	public void gotoTime(int channel_number, int gotoPlaybackTime) {
		if (!_isPlaying)
			return;

		if (!_isPaused)
			pause(true, channel_number);

		long gotoTime = _startPlaybackTime + gotoPlaybackTime;
		if (this._playbackClient.gotoTime(gotoPlaybackTime)) {
			if (_listener != null)
				_listener.onPlaybackGotoTime(channel_number, gotoTime);
		}
	}

	/**
	 * Acts only on an active playback stream; it does not compare bPause with the current state,
	 * so repeating a request sends the command and the listener call again.
	 */
	@Override
	public void pause(boolean bPause, int channel_number) {
		if (!_isPlaying)
			return;
		if (_lastPlayMode == PlayMode.Live)
			return;

		if (bPause) {
			_isPaused = true;
			_playbackClient.doPause();

			if (_listener != null) {
				_listener.onPlaybackPause(channel_number);
			}
		} else {
			_isPaused = false;
			_playbackClient.doPlay();

			if (_listener != null) {
				_listener.onPlaybackPlay(channel_number);
			}
		}
	}

	@Override
	public String[] getSupportedSpeeds() {
		return _supportedSpeeds;
	}

	/**
	 * The synchronized lock covers only starting the worker thread; the device call and the
	 * listener report run on that thread. Only the forward event IDs 1000 to 32000 reach the
	 * client, and its return value picks the reported speed; every other ID reports
	 * fromEventID(UnknownSpeedRate.ordinal()).
	 */
	@Override
	public synchronized void speed(final PlaySpeedRate speed_rate,
			final int channel_number) {
		if (_lastPlayMode == PlayMode.Live)
			return;

		new Thread(new Runnable() {
			@Override
			public void run() {
				PlaySpeedRate newSpeed = PlaySpeedRate.UnknownSpeedRate;

				// only forward speeds from 1x to 32x are passed to the device
				switch (speed_rate.getEventID()) {
				case -32000:
				case -16000:
				case -8000:
				case -4000:
				case -2000:
				case -1000:
				case -500:
				case -250:
				case 250:
				case 500:
					newSpeed = PlaySpeedRate
							.fromEventID(PlaySpeedRate.UnknownSpeedRate.ordinal());
					break;
				case 1000:
				case 2000:
				case 4000:
				case 8000:
				case 16000:
				case 32000:
					newSpeed = PlaySpeedRate.fromEventID(_playbackClient
							.playSpeed(speed_rate.getEventID()));
					break;
				default:
					newSpeed = PlaySpeedRate
							.fromEventID(PlaySpeedRate.UnknownSpeedRate.ordinal());
					break;
				}

				if (_listener != null)
					_listener.onPlaybackSpeed(channel_number, newSpeed);
			}
		}).start();
	}

	/**
	 * Live mode stops only the live client; playback mode also clears the time origin and reports
	 * the stop; with no known mode both clients are stopped. The mode and the recording poll are
	 * reset in every case.
	 */
	@Override
	public void stop(int channel_number) {
		if (_lastPlayMode == PlayMode.Live) {
			_liveClient.stopStream();
		} else if (_lastPlayMode == PlayMode.Playback) {
			_isPlaying = false;
			_playbackClient.stopStream();
			_lastPlaybackTime = 0;
			_startPlaybackTime = 0;
			if (_listener != null)
				_listener.onPlaybackStop(channel_number);
		} else {
			_isPlaying = false;
			_liveClient.stopStream();
			_playbackClient.stopStream();
			_lastPlaybackTime = 0;
		}

		_lastPlayMode = PlayMode.Unknown;

		stopCheckingTask();
	}

	/**
	 * Returns null once destroy() has cleared the playback client.
	 */
	@Override
	public BitArrayBufferEx getRecordedDays(int channel, int year, int month) {
		return _playbackClient == null ? null : _playbackClient
				.getRecordedDays(channel, year, month);
	}

	@Override
	public BitArrayBufferEx getRecordedMins(int channel, int year, int month,
			int day) {
		return _playbackClient == null ? null : _playbackClient
				.getRecordedMins(channel, year, month, day);
	}

	/**
	 * Only the first call after construction or deactivate starts live streaming. The channel,
	 * start and end arguments are not used for live.
	 */
	@Override
	public void activate() {
		if (!_isActivated) {
			_isActivated = true;
			play(PlayMode.Live, 0, null, null);
		}
	}

	/**
	 * Stops both streams and the poll but keeps the clients, so a later activate() can restart
	 * live streaming.
	 */
	@Override
	public void deactivate() {
		stopCheckingTask();

		_lastPlayMode = PlayMode.Unknown;

		_liveClient.stopStream();
		_playbackClient.stopStream();

		_isActivated = false;
	}

	/**
	 * Drops the live and playback clients but keeps the control client; afterwards play, stop and
	 * deactivate would throw NullPointerException, while getRecordedDays and getRecordedMins
	 * return null.
	 */
	public void destroy() {
		stopCheckingTask();

		if (_liveClient != null) {
			_liveClient.stopStream();
			_liveClient = null;
		}

		if (_playbackClient != null) {
			_playbackClient.stopStream();
			_playbackClient = null;
		}

		_isActivated = false;
		_lastPlayMode = PlayMode.Unknown;
	}

	/**
	 * The PTZ and capability queries go straight to the control client.
	 */
	@Override
	public int ptz_getMoveSpeed(int channel_number) {
		return this._controlClient.ptz_getMoveSpeed(channel_number);
	}

	@Override
	public void ptz_Home(int move_speed, int channel_number) {
		this._controlClient.ptz_Home(move_speed, channel_number);
	}

	@Override
	public boolean isSupportPT(int channel_number) {
		return this._controlClient.isSupportPT(channel_number);
	}

	@Override
	public boolean isSupportZoom(int channel_number) {
		return this._controlClient.isSupportZoom(channel_number);
	}

	@Override
	public boolean isSupportAudio(int channel_number) {
		return this._controlClient.isSupportAudio(channel_number);
	}

	// the last argument of ptz_pan_zoom is the direction code: 1 up, 2 up-right,
	// 3 right, 4 down-right, 5 down, 6 down-left, 7 left, 8 up-left,
	// 9 zoom in, 10 zoom out

	@Override
	public void ptz_Up(int move_speed, int channel_nummber) {
		// Sends one direction code to the control client and then tells the listener to close its
		// waiting dialog, both on the caller's thread; the other directional methods work the same
		// way with their own codes.
		this._controlClient.ptz_pan_zoom(move_speed, channel_nummber, 1);
		_listener.onStopWaitingDlg();
	}

	@Override
	public void ptz_Down(int move_speed, int channel_nummber) {
		this._controlClient.ptz_pan_zoom(move_speed, channel_nummber, 5);
		_listener.onStopWaitingDlg();
	}

	@Override
	public void ptz_Left(int move_speed, int channel_nummber) {
		this._controlClient.ptz_pan_zoom(move_speed, channel_nummber, 7);
		_listener.onStopWaitingDlg();
	}

	@Override
	public void ptz_Right(int move_speed, int channel_nummber) {
		this._controlClient.ptz_pan_zoom(move_speed, channel_nummber, 3);
		_listener.onStopWaitingDlg();
	}

	@Override
	public void ptz_UpLeft(int move_speed, int channel_nummber) {
		this._controlClient.ptz_pan_zoom(move_speed, channel_nummber, 8);
		_listener.onStopWaitingDlg();
	}

	@Override
	public void ptz_UpRight(int move_speed, int channel_nummber) {
		this._controlClient.ptz_pan_zoom(move_speed, channel_nummber, 2);
		_listener.onStopWaitingDlg();
	}

	@Override
	public void ptz_DownLeft(int move_speed, int channel_nummber) {
		this._controlClient.ptz_pan_zoom(move_speed, channel_nummber, 6);
		_listener.onStopWaitingDlg();
	}

	@Override
	public void ptz_DownRight(int move_speed, int channel_nummber) {
		this._controlClient.ptz_pan_zoom(move_speed, channel_nummber, 4);
		_listener.onStopWaitingDlg();
	}

	@Override
	public void ptz_ZoomIn(int move_speed, int channel_nummber) {
		this._controlClient.ptz_pan_zoom(move_speed, channel_nummber, 9);
		_listener.onStopWaitingDlg();
	}

	@Override
	public void ptz_ZoomOut(int move_speed, int channel_nummber) {
		this._controlClient.ptz_pan_zoom(move_speed, channel_nummber, 10);
		_listener.onStopWaitingDlg();
	}

	/**
	 * Runs on the timer thread every 5 seconds and asks about channel 0 only; it does nothing when
	 * no listener is set, and a mode other than the four tested produces no callback.
	 */
	public class CheckRecordingModeTask extends TimerTask {
		@Override
		public void run() {
			if (_listener != null) {
				ApproClientDefines.ApproDeviceRecordingMode mode = _playbackClient
						.doCheckRecordingMode(0);

				if (mode == ApproClientDefines.ApproDeviceRecordingMode.RM_Off) {
					_listener.onRecordOff(0);
				} else if (mode == ApproClientDefines.ApproDeviceRecordingMode.RM_Always) {
					_listener.onRecAlways(0);
				} else if (mode == ApproClientDefines.ApproDeviceRecordingMode.RM_Schedule) {
					_listener.onRecSchedule(0);
				} else if (mode == ApproClientDefines.ApproDeviceRecordingMode.RM_Motion) {
					_listener.onRecMotion(0);
				}
			}
		}
	}

	/**
	 * channel_number is not passed on; the auto mode request carries no channel.
	 */
	@Override
	public void setRecordingAuto(int channel_number) {
		_playbackClient.doSetRecordingModeAuto();
	}
}
