/*
 * Adapts a four-channel recorder to the app's DeviceConnector interface using three clients: one
 * for live streams, one for playback and one for control. All three get the same host and login.
 * Both stream clients call back into onReceiveData, which parses each packet header, chooses a
 * codec and a channel from a one-bit device mask, and hands the payload to that channel. Video
 * frames also drive the playback time code that the step and seek methods use.
 * mediaPlayRequestStatus turns start results into listener events and, after a live start, begins
 * polling the recording mode on a timer. _lastPlayMode records which stream play() last started
 * and decides what stop and pause act on.
 */
package com.drarano.Mydlink_View_NVR.model.DNR202L;

import ___com.testActivity.LogEx;

import android.graphics.Bitmap;

import com.drarano.Mydlink_View_NVR.BitArrayBufferEx;
import com.drarano.Mydlink_View_NVR.model.ApproStreamAudioHeader;
import com.drarano.Mydlink_View_NVR.model.ApproStreamVideoHeader;
import com.drarano.Mydlink_View_NVR.model.DeviceConnector;
import com.drarano.Mydlink_View_NVR.model.IStreamSourceListener;
import com.drarano.Mydlink_View_NVR.model.VideoDecoder;
import com.drarano.Mydlink_View_NVR.sources.Appro202L_Controller;
import com.drarano.Mydlink_View_NVR.sources.Appro202L_LiveClient;
import com.drarano.Mydlink_View_NVR.sources.Appro202L_PlaybackClient;
import com.drarano.Mydlink_View_NVR.sources.ApproClientDefines;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DNR202L_Connector extends DeviceConnector implements IStreamSourceListener
{
    /**
     * Matches the four one-bit device IDs (1, 2, 4, 8) that onReceiveData maps to channels 0 to 3.
     */
    private static final int num_of_channel = 4;

    /**
     * Set by activate and cleared by deactivate and destroy, so live starts only once per
     * activation.
     */
    private boolean             _isActivated             = false;

    /**
     * True only between a playback start success reported to mediaPlayRequestStatus and a stop or
     * failure. The step, seek and pause methods do nothing while it is false.
     */
    private boolean             _isPlaying               = false;
    private boolean             _isPaused                = false;

    /**
     * Device time in seconds of the first timed video frame after a reset. Zero means no origin
     * has been taken yet.
     */
    private long                _startPlaybackTime       = 0;
    /**
     * Device time of the newest distinct second seen. Step callbacks report it as an absolute
     * time.
     */
    private long                _lastPlaybackTime        = 0;
    /**
     * Elapsed seconds since _startPlaybackTime, as sent to the playback client's gotoTime when
     * stepping.
     */
    private int                 _currPlaybackTime        = 0;

    /**
     * Stays Unknown until play() succeeds, and is reset to Unknown by stop, deactivate and
     * destroy.
     */
    private PlayMode            _lastPlayMode            = PlayMode.Unknown;

    private Appro202L_LiveClient        _liveClient       = null;
    private Appro202L_PlaybackClient    _playbackClient   = null;
    private Appro202L_Controller        _controlClient    = null;

    /**
     * A cancelled Timer or TimerTask cannot be scheduled again, so stopCheckingTask discards both
     * and startheckingTask builds new ones.
     */
    private Timer                       _timer            = null;
    private CheckRecordingModeTask      _checkTask        = null;

    public DNR202L_Connector(String hostIP, int port, String user, String password)
    {
        super(hostIP, port, user, password);
        setChannelCount(num_of_channel);

        // The live and playback clients register this object as their listener, so their data and
        // status arrive in onReceiveData and mediaPlayRequestStatus. The control client is given
        // host info only.
        _liveClient = new Appro202L_LiveClient();
        _liveClient.setHostInfo(hostIP, port, user, password);
        _liveClient.setListenr(this);


        _playbackClient = new Appro202L_PlaybackClient();
        _playbackClient.setHostInfo(hostIP, port, user, password);
        _playbackClient.setListenr(this);

        _controlClient = new Appro202L_Controller();
        _controlClient.setHostInfo(hostIP, port, user, password);
    }

    @Override
    public void setHostInfo(String ip, int port)
    {
        // Forwards to all three clients so that live, playback and control keep using the same
        // host.
        _liveClient.setHostInfo(ip, port);
        _playbackClient.setHostInfo(ip, port);
        _controlClient.setHostInfo(ip, port);
    }

    @Override
    public void setHostInfo( String ip, int port, String loginName, String loginPassword )
    {
        _liveClient.setHostInfo(ip, port, loginName, loginPassword);
        _playbackClient.setHostInfo(ip, port, loginName, loginPassword);
        _controlClient.setHostInfo(ip, port, loginName, loginPassword);
    }

    @Override
    public void onReceiveSegment(Bitmap segment)
    {
    }

    @Override
    public void onFinish()
    {
    }

    @Override
    public void onError()
    {
    }

    private void stopCheckingTask()
    {
        // Cancelling the Timer ends its thread and any scheduled runs. The field is then nulled so
        // that a later start creates a fresh Timer.
        if (_timer != null)
        {
            _timer.cancel();
            _timer = null;
        }

        if (_checkTask != null)
        {
            _checkTask.cancel();
            _checkTask = null;
        }
    }

    /**
     * Only creates the objects and does not schedule them. The caller must call
     * scheduleAtFixedRate on the returned pair, and must call stopCheckingTask first to avoid
     * reusing cancelled ones.
     */
    private void startheckingTask()
    {
        if (_timer == null)
        {
            _timer = new Timer();
        }

        if (_checkTask == null)
        {
            _checkTask = new CheckRecordingModeTask();
        }
    }

    @Override
    public void mediaPlayRequestStatus(int channelNumber, String start, String end, ApproClientDefines.ApproMediaPlayStatus errorCode)
    {
        if( errorCode == ApproClientDefines.ApproMediaPlayStatus.Status_Live_Success_And_Start)
        {
            // A repeated live success replaces any running poll instead of adding a second one,
            // because the old Timer is cancelled before the new one is made.
            stopCheckingTask();
            startheckingTask();

            // The first recording-mode check runs after 100 ms, then every 5000 ms on the Timer's
            // own thread, until stop, deactivate or destroy cancel it.
            _timer.scheduleAtFixedRate(_checkTask, 100, 5000);
        }
        else if( errorCode == ApproClientDefines.ApproMediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error)
        {
            // Live failures are reported straight to the listener. Statuses that match no branch
            // here are ignored.
            _listener.onLiveStartPlayFail(channelNumber, DeviceConnectorError.DeviceConnectorError_Connection_Error);
        }
        else if (errorCode == ApproClientDefines.ApproMediaPlayStatus.Status_Live_Get_ID_Failed)
        {
            _listener.onLiveStartPlayFail(channelNumber, DeviceConnectorError.DeviceConnectorError_Too_Many_Users);

        }
        else if (errorCode == ApproClientDefines.ApproMediaPlayStatus.Status_Playback_Success_And_Start)
        {
            // The origin is cleared again here: a late live frame may have taken it after play().
            _startPlaybackTime = _lastPlaybackTime = 0;
            _isPlaying = true ;
            _listener.onPlaybackStartPlay(channelNumber, start, end);
        }
        else if (errorCode == ApproClientDefines.ApproMediaPlayStatus.Status_Playback_Start_Failed_By_Connection_Error)
        {
            // Each playback failure clears the playing flag, so later step, seek and pause calls
            // do nothing until a new start succeeds.
            _isPlaying = false ;
            _listener.onPlaybackStartPlayFail(channelNumber, DeviceConnectorError.DeviceConnectorError_Connection_Error);
        }
        else if (errorCode == ApproClientDefines.ApproMediaPlayStatus.Status_Playback_Get_ID_Failed)
        {
            _isPlaying = false ;
            _listener.onPlaybackStartPlayFail(channelNumber, DeviceConnectorError.DeviceConnectorError_Too_Many_Users);
        }
        else if (errorCode == ApproClientDefines.ApproMediaPlayStatus.Status_Playback_No_Data)
        {
            _isPlaying = false ;
            _listener.onPlaybackStartPlayFail(channelNumber, DeviceConnectorError.DeviceConnectorError_No_Data);
        }
    }

    @Override
    public void onReceiveData(byte[] data, byte[] header, boolean audioMode)
    {
        // Audio mode
        if (audioMode == true)
        {
            VideoDecoder.AudioType audioType = VideoDecoder.AudioType.AudioTypeUnknown;
            ApproStreamAudioHeader streamAudioHeader = new ApproStreamAudioHeader();
            streamAudioHeader.setHeader(header);

            // A coding type with no matching case returns at once, so the packet is neither played
            // nor logged.
            switch ((int) streamAudioHeader.lCodingType)
            {
                case ApproStreamAudioHeader._AUDIOFMT_G711u: {
                    audioType = VideoDecoder.AudioType.AudioTypeG711u;
                }
                    break;

                case ApproStreamAudioHeader._AUDIOFMT_G711a: {
                    audioType = VideoDecoder.AudioType.AudioTypeG711a;
                }
                    break;

                case ApproStreamAudioHeader._AUDIOFMT_AMR: {
                    audioType = VideoDecoder.AudioType.AudioTypeAMR;
                }
                    break;

                case ApproStreamAudioHeader._AUDIOFMT_AAC: {
                    audioType = VideoDecoder.AudioType.AudioTypeAAC;
                }
                    break;

                case ApproStreamAudioHeader._AUDIOFMT_PCM: {
                    audioType = VideoDecoder.AudioType.AudioTypePCM;
                }
                    break;

                case ApproStreamAudioHeader._AUDIOFMT_G726: {
                    audioType = VideoDecoder.AudioType.AudioTypeg726;
                }
                    break;

                default:
                    return; // unknown audio format.
            }

            // the device id is a channel bit mask
            int channel = 0;
            // Device IDs other than 1, 2, 4 or 8 keep the default, channel 0. For example, sDevID
            // 4 gives channel 2.
            switch (streamAudioHeader.sDevID)
            {
                case 1:
                    channel = 0;
                    break;

                case 2:
                    channel = 1;
                    break;

                case 4:
                    channel = 2;
                    break;

                case 8:
                    channel = 3;
                    break;
            }

            getChannelAt(channel).onReceiveAudioData(data, audioType, (int) streamAudioHeader.lSampleRate,
                    (int) streamAudioHeader.lSampleBits, streamAudioHeader.sChannel);

            // Logs every audio packet that is delivered.
            LogEx.i("",
                    String.format(Locale.US, "onReceiveAudioData( %s ) - audioType:%s, Rate:%d, Bits:%d, Channel:%d", channel, audioType.toString(),
                            streamAudioHeader.lSampleRate, streamAudioHeader.lSampleBits, streamAudioHeader.sChannel));
        }
        else // video mode
        {
            VideoDecoder.VideoType videoType = VideoDecoder.VideoType.VideoTypeUnknown;
            ApproStreamVideoHeader streamVideoHeader = new ApproStreamVideoHeader();
            streamVideoHeader.setHeader(header);
            // The I, P and B frame types of one codec map to the same decoder type. Unknown types
            // are dropped by returning.
            switch ((int) streamVideoHeader.lCodingType)
            {
                case ApproStreamVideoHeader._VIDEOFMT_MPEG4I: // MPEG-4
                case ApproStreamVideoHeader._VIDEOFMT_MPEG4P:
                case ApproStreamVideoHeader._VIDEOFMT_MPEG4B: {
                    videoType = VideoDecoder.VideoType.VideoTypeMPEG4;
                }
                    break;

                case ApproStreamVideoHeader._VIDEOFMT_H264I: // H264
                case ApproStreamVideoHeader._VIDEOFMT_H264P: {
                    videoType = VideoDecoder.VideoType.VideoTypeH264;
                }
                    break;

                case ApproStreamVideoHeader._VIDEOFMT_JPEG: {
                    videoType = VideoDecoder.VideoType.VideoTypeMJPEG;
                }
                    break;

                default:
                    return;
            }

            // the device id is a channel bit mask
            int channel = 0;
            // channelID is the 1-based number passed to onTimeCode, while channel is the 0-based
            // index for getChannelAt. For example, sDevID 8 gives channel 3 and channelID 4.
            int channelID = 1 ;

            switch (streamVideoHeader.sDevID)
            {
                case 1:
                    channel = 0;
                    channelID = 1 ;
                    break;

                case 2:
                    channel = 1;
                    channelID = 2 ;
                    break;

                case 4:
                    channel = 2;
                    channelID = 3 ;
                    break;

                case 8:
                    channel = 3;
                    channelID = 4 ;
                    break;
            }

            // A frame with play speed 0 is not decoded. While in playback mode it stops the
            // playback stream and reports a stop for the 0-based channel.
            if (streamVideoHeader.lPlaySpeed == 0)
            {
                if (_lastPlayMode == PlayMode.Playback)
                {
                    _playbackClient.stopStream();
                    if(_listener != null)
                    {
                        _listener.onPlaybackStop(channel);
                    }
                }
            }
            else if (streamVideoHeader.sWidth != 0 && streamVideoHeader.sHeight != 0)
            {
                if (streamVideoHeader.lTimeSec != 0)
                {
                    // The first frame with a nonzero time becomes the origin. play() and the
                    // playback start status both clear it, so each playback session measures from
                    // its own first frame.
                    if (_startPlaybackTime == 0)
                    {
                        _startPlaybackTime = streamVideoHeader.lTimeSec;
                    }

                    // The listener is told only when the second changes, so many frames in one
                    // second produce one callback. For example, with origin 1000, frames at 1003
                    // give onTimeCode(channelID, 3) and set _currPlaybackTime to 3.
                    if (_lastPlaybackTime != streamVideoHeader.lTimeSec)
                    {
                        _lastPlaybackTime = streamVideoHeader.lTimeSec;

                        if (_listener != null)
                        {
                            _listener.onTimeCode(channelID, _lastPlaybackTime - _startPlaybackTime);
                        }

                        _currPlaybackTime = (int) (_lastPlaybackTime - _startPlaybackTime);
                    }

                }

                // Frames for a channel with no channel object are skipped.
                if (getChannelAt(channel) != null)
                {
                    getChannelAt(channel).onReceiveVideoData(data, videoType);
                }
            }
        }// end of else
    }

    @Override
    public boolean play(PlayMode playMode, int channelNumber, String startTime, String endTime)
    {
        boolean bRet = false;
        // Live mode ignores the channel and time arguments. Any mode other than Live or Playback
        // returns false and changes nothing.
        if (playMode == PlayMode.Live)
        {
            _playbackClient.stopStream();
            _liveClient.startStream();
            _lastPlayMode = playMode;
            bRet = true;
        }
        else if (playMode == PlayMode.Playback)
        {
            // For playback, the live stream is stopped and the timing and flags are reset before
            // the request. _isPlaying stays false until mediaPlayRequestStatus gets the playback
            // start success.
            _liveClient.stopStream();

            _startPlaybackTime = 0;
            _lastPlaybackTime = 0;
            _isPaused = false;
            _isPlaying = false ;

            _playbackClient.startStream(channelNumber, startTime, endTime);
            _lastPlayMode = playMode;
            bRet = true;
        }

        return bRet;
    }

    @Override
    public void stepNext(final int channelNumber)
    {
        if( _isPlaying )
        {
            // Runs on a new thread so that the pause and the client seek do not block the caller.
            new Thread(new Runnable () {
                @Override
                public void run()
                {
                    if( ! _isPaused ) {
                        pause(true, channelNumber);
                    }

                    // The seek target is an offset from the origin, while the listener gets an
                    // absolute device time. For example, with origin 1000 and last time 1003, this
                    // seeks to 4 and reports 1004.
                    long stepPlaybackTime = _lastPlaybackTime + 1;
                    _playbackClient.gotoTime(_currPlaybackTime + 1);

                    if( _listener != null ) {
                        _listener.onPlaybackStepNext(channelNumber, stepPlaybackTime);
                    }
                }
            }).start();
        }
    }

    @Override
    public void stepPrev(final int channelNumber)
    {
        if( _isPlaying )
        {
            new Thread(new Runnable () {
                @Override
                public void run()
                {
                    if( ! _isPaused ) {
                        pause(true, channelNumber);
                    }

                    // Mirrors stepNext one second back. For example, with origin 1000 and last
                    // time 1003, this seeks to 2 and reports 1002.
                    long stepPlaybackTime = _lastPlaybackTime - 1;
                    _playbackClient.gotoTime(_currPlaybackTime - 1);

                    if( _listener != null ) {
                        _listener.onPlaybackStepPrev(channelNumber, stepPlaybackTime);
                    }
                }
            }).start();
        }
    }

    /**
     * Unlike the step methods, this runs on the caller's thread and returns after the client's
     * gotoTime does.
     */
    @Override
    public void gotoTime(int channelNumber, int sec)
    {
        if( _isPlaying )
        {
            if( ! _isPaused ) {
                pause(true, channelNumber);
            }

            // sec is an offset from the playback origin, and the listener receives absolute time.
            // For example, origin 1000 and sec 30 report 1030, but only if the client accepts the
            // seek.
            long gotoTime = _startPlaybackTime + sec ;

            if( _playbackClient.gotoTime(sec) )
            {
                if( _listener != null ) {
                    _listener.onPlaybackGotoTime(channelNumber, gotoTime);
                }
            }
        }
    }

    @Override
    public void pause(boolean pause, int channelNumber)
    {
        // Acts whenever the mode is not Live, including Unknown, as long as _isPlaying is set. The
        // flag is updated before the client call, so a stepping thread sees the pause right away.
        if( _isPlaying && ( _lastPlayMode != PlayMode.Live ) )
        {
            if( pause ) {
                _isPaused = true;
                _playbackClient.doPause();

                if( _listener != null ) {
                    _listener.onPlaybackPause(channelNumber);
                }
            } else {
                _isPaused = false;
                _playbackClient.doPlay();

                if( _listener != null ) {
                    _listener.onPlaybackPlay(channelNumber);
                }
            }
        }
    }

    @Override
    public String[] getSupportedSpeeds()
    {
        // Returns the array kept in the inherited _supportedSpeeds field.
        return _supportedSpeeds;
    }

    /**
     * The lock covers only starting the thread. The client call and the listener callback run
     * afterwards on that thread, without the lock.
     */
    @Override
    public synchronized void speed(final PlaySpeedRate speed, final int channelNumber)
    {
        if( _lastPlayMode != PlayMode.Live )
        {
            new Thread(new Runnable () {
                @Override
                public void run()
                {
                    PlaySpeedRate newSpeed = PlaySpeedRate.UnknownSpeedRate ;
                    // Event IDs 1000 to 32000 go to the device, and the listener gets the rate
                    // whose event ID the client returns. Slow, reverse and unlisted rates are
                    // reported as UnknownSpeedRate.
                    switch( speed.getEventID() )
                    {
                        // normal and fast forward speeds
                        case 1000:
                        case 2000:
                        case 4000:
                        case 8000:
                        case 16000:
                        case 32000:
                        {
                            // The event ID that the playback client returns, not the requested
                            // one, is turned back into a rate for the listener.
                            newSpeed = PlaySpeedRate.fromEventID(  _playbackClient.playSpeed(speed.getEventID())  );
                        }
                        break;

                        // slow and reverse speeds are not supported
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
                        {
                            newSpeed = PlaySpeedRate.fromEventID(PlaySpeedRate.UnknownSpeedRate.ordinal());
                        }
                        break;

                        default:
                        {
                            newSpeed = PlaySpeedRate.fromEventID(PlaySpeedRate.UnknownSpeedRate.ordinal()) ;
                        }
                    }

                    // The listener is told on every call, including unsupported rates, so the UI
                    // can reflect the resulting rate.
                    if( _listener != null )
                    {
                        _listener.onPlaybackSpeed(channelNumber, newSpeed);
                    }
                }
            }).start();
        }
    }

    @Override
    public void stop(int channelNumber)
    {
        // In live mode only the live stream stops and no stop event is sent. In Unknown mode both
        // streams are stopped so that nothing is left running.
        if( _lastPlayMode == PlayMode.Live )
        {
            _liveClient.stopStream();
        }
        else if( _lastPlayMode == PlayMode.Playback )
        {
            _isPlaying = false ;
            _playbackClient.stopStream();
            _lastPlaybackTime = 0 ;
            _startPlaybackTime = 0 ;

            if( _listener != null )
            {
                _listener.onPlaybackStop(channelNumber);
            }
        }
        else
        {
            _isPlaying = false ;
            _liveClient.stopStream();
            _playbackClient.stopStream();
            _lastPlaybackTime = 0 ;
        }

        // Every branch ends with no mode and no recording-mode polling. A live start is needed to
        // restart polling.
        _lastPlayMode = PlayMode.Unknown ;
        stopCheckingTask();
    }

    @Override
    public BitArrayBufferEx getRecordedDays( int channelNo, int year, int month )
    {
        // _playbackClient is null only after destroy, which makes this return null instead of
        // querying.
        if( _playbackClient == null ) {
            return null ;
        }

        return _playbackClient.getRecordedDays(channelNo, year, month);
    }

    @Override
    public BitArrayBufferEx getRecordedMins(int channelNo, int year, int month, int day)
    {
        if( _playbackClient == null ) {
            return null ;
        }

        return _playbackClient.getRecordedMins(channelNo, year, month, day) ;
    }

    @Override
    public void activate() {
        if (_isActivated == false) {
            _isActivated = true;
            // Starts live with channel 0 and null times, which play() ignores in live mode. Later
            // calls do nothing until deactivate clears the flag.
            play(PlayMode.Live, 0, null, null);
        }
    }

    @Override
    public void deactivate()
    {
        // Stops polling and both streams but keeps the clients, so activate can start again.
        // destroy is the version that also releases the clients.
        stopCheckingTask();

        _lastPlayMode = PlayMode.Unknown ;
        _liveClient.stopStream();
        _playbackClient.stopStream();
        _isActivated = false;
    }

    public void destroy()
    {
        stopCheckingTask();

        // Both stream clients are nulled, so later calls that use them, apart from the two
        // recorded-data queries, depend on a new connector. The control client is kept.
        if (_liveClient != null)
        {
            _liveClient.stopStream();
            _liveClient = null;
        }

        if (_playbackClient != null)
        {
            _playbackClient.stopStream();
            _playbackClient = null;
        }

        _isActivated = false;
        _lastPlayMode = PlayMode.Unknown;
    }

    @Override
    public int ptz_getMoveSpeed(int channelNumber)
    {
        return _controlClient.ptz_getMoveSpeed(channelNumber);
    }

    @Override
    public void ptz_Home(int speed, int channelNumber)
    {
        _controlClient.ptz_Home(speed, channelNumber);
    }

    @Override
    public boolean isSupportPT(int channelNumber)
    {
        return _controlClient.isSupportPT(channelNumber);
    }

    @Override
    public boolean isSupportZoom(int channelNumber)
    {
        return _controlClient.isSupportZoom(channelNumber);
    }

    @Override
    public void ptz_Up(int speed, int channelNumber)
    {
        // Each PTZ move passes its own fixed direction code to the controller's shared pan/zoom
        // call. It then tells the listener to close its waiting dialog once the call returns.
        _controlClient.ptz_pan_zoom(speed, channelNumber, 1);
        _listener.onStopWaitingDlg();
    }

    @Override
    public void ptz_Down(int speed, int channelNumber)
    {
        _controlClient.ptz_pan_zoom(speed, channelNumber, 5);
        _listener.onStopWaitingDlg();
    }

    @Override
    public void ptz_Left(int speed, int channelNumber)
    {
        _controlClient.ptz_pan_zoom(speed, channelNumber, 7);
        _listener.onStopWaitingDlg();
    }

    @Override
    public void ptz_Right(int speed, int channelNumber)
    {
        _controlClient.ptz_pan_zoom(speed, channelNumber, 3);
        _listener.onStopWaitingDlg();
    }

    @Override
    public void ptz_UpLeft(int speed, int channelNumber)
    {
        _controlClient.ptz_pan_zoom(speed, channelNumber, 8);
        _listener.onStopWaitingDlg();
    }

    @Override
    public void ptz_UpRight(int speed, int channelNumber)
    {
        _controlClient.ptz_pan_zoom(speed, channelNumber, 2);
        _listener.onStopWaitingDlg();
    }

    @Override
    public void ptz_DownLeft(int speed, int channelNumber)
    {
        _controlClient.ptz_pan_zoom(speed, channelNumber, 6);
        _listener.onStopWaitingDlg();
    }

    @Override
    public void ptz_DownRight(int speed, int channelNumber)
    {
        _controlClient.ptz_pan_zoom(speed, channelNumber, 4);
        _listener.onStopWaitingDlg();
    }

    @Override
    public void ptz_ZoomIn(int speed, int channelNumber)
    {
        _controlClient.ptz_pan_zoom(speed, channelNumber, 9);
        _listener.onStopWaitingDlg();
    }

    @Override
    public void ptz_ZoomOut(int speed, int channelNumber)
    {
        _controlClient.ptz_pan_zoom(speed, channelNumber, 10);
        _listener.onStopWaitingDlg();
    }

    @Override
    public void setRecordingAuto(int ch)
    {
        // Uses the playback client and ignores ch.
        _playbackClient.doSetRecordingModeAuto();
    }

    /**
     * Scheduled by mediaPlayRequestStatus after a live start. Each run asks the playback client
     * for the recording mode of channel 0 only, on the Timer thread.
     */
    public class CheckRecordingModeTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Without a listener the device is not queried at all.
            if (_listener != null)
            {
                ApproClientDefines.ApproDeviceRecordingMode recordingMode = _playbackClient.doCheckRecordingMode(0);

                // Each known mode maps to one listener callback for channel 0. Any other value
                // produces no callback.
                if (recordingMode == ApproClientDefines.ApproDeviceRecordingMode.RM_Off)
                {
                    _listener.onRecordOff(0);
                }
                else if (recordingMode == ApproClientDefines.ApproDeviceRecordingMode.RM_Always)
                {
                    _listener.onRecAlways(0);
                }
                else if (recordingMode == ApproClientDefines.ApproDeviceRecordingMode.RM_Schedule)
                {
                    _listener.onRecSchedule(0);
                }
                else if (recordingMode == ApproClientDefines.ApproDeviceRecordingMode.RM_Motion)
                {
                    _listener.onRecMotion(0);
                }
            }
        }
    }
}
