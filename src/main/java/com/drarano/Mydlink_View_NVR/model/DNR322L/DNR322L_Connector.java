/*
 * Connects one 16-channel recorder to the app's DeviceConnector contract through three network
 * clients: a live stream client, a playback client, and a controller for PTZ and capability
 * queries. Both stream clients call back into onReceiveData. That method parses the audio or video
 * header, maps the codec to the decoder enum, turns the one-bit device ID into a channel index and
 * hands the payload to that channel. Live and playback exclude each other: play stops one client
 * before starting the other and stores the mode in _lastPlayMode, which pause, speed, stop and the
 * frame handler branch on. Playback position comes from frame timestamps, measured from the first
 * one seen, and seek, step and pause requests go through _playbackClient and are reported back via
 * _listener. A successful live start schedules a timer task that polls the recording mode until
 * stop, deactivate or destroy cancels it.
 */
package com.drarano.Mydlink_View_NVR.model.DNR322L;

import ___com.testActivity.LogEx;
import ___com.testActivity.SmartTool;

import android.graphics.Bitmap;
import android.util.Log;

import com.drarano.Mydlink_View_NVR.BitArrayBufferEx;
import com.drarano.Mydlink_View_NVR.model.ApproStreamAudioHeader;
import com.drarano.Mydlink_View_NVR.model.ApproStreamVideoHeader;
import com.drarano.Mydlink_View_NVR.model.DeviceConnector;
import com.drarano.Mydlink_View_NVR.model.IStreamSourceListener;
import com.drarano.Mydlink_View_NVR.model.VideoDecoder.AudioType;
import com.drarano.Mydlink_View_NVR.model.VideoDecoder.VideoType;
import com.drarano.Mydlink_View_NVR.sources.Appro322L_Controller;
import com.drarano.Mydlink_View_NVR.sources.Appro322L_LiveClient;
import com.drarano.Mydlink_View_NVR.sources.Appro322L_PlaybackClient;
import com.drarano.Mydlink_View_NVR.sources.ApproClientDefines.ApproDeviceRecordingMode;
import com.drarano.Mydlink_View_NVR.sources.ApproClientDefines.ApproMediaPlayStatus;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DNR322L_Connector extends DeviceConnector implements IStreamSourceListener {
    /**
     * This must stay in step with the 16 single-bit sDevID values decoded in onReceiveData and
     * with the size of the timing arrays.
     */
    private static final int num_of_channel = 16;
    /**
     * Set by activate so that repeated calls start live view only once; deactivate and destroy
     * clear it so the next activate starts live view again.
     */
    private boolean _isActivated = false;
    /**
     * Becomes true only when the playback client reports Status_Playback_Success_And_Start, not
     * when play is called; stepNext, stepPrev, gotoTime and pause do nothing while it is false.
     */
    private boolean _isPlaying = false;
    /**
     * Tracks whether doPause was last sent, so step and seek requests pause only when playback is
     * running.
     */
    private boolean _isPaused = false;
    /**
     * Timestamp origin: the lTimeSec of the first timestamped frame after a playback start; zero
     * means no origin has been taken yet.
     */
    private long _startPlaybackTime = 0;
    /**
     * Most recent distinct lTimeSec; onTimeCode fires only when an incoming frame changes it.
     */
    private long _lastPlaybackTime = 0;
    /**
     * Seconds from the origin, e.g. origin 1000 and latest frame 1042 give 42; the step methods
     * seek relative to this value.
     */
    private int _currPlaybackTime = 0;

    /**
     * Mode of the last play call; Unknown after stop, deactivate or destroy.
     */
    private PlayMode _lastPlayMode = PlayMode.Unknown;

    private Appro322L_LiveClient _liveClient = null;
    private Appro322L_PlaybackClient _playbackClient = null;
    private Appro322L_Controller _controlClient = null;

    /**
     * Timer and task are always replaced as a pair, because a cancelled TimerTask cannot be
     * scheduled again.
     */
    private Timer _timer = null;
    private CheckRecordingModeTask _checkTask = null;

    //for testing
    private long[] audio_timer = new long[num_of_channel];
    /**
     * Per-channel millisecond times of the last audio and video packet, read and written only when
     * SmartTool._bCheck312LPerformance is set.
     */
    private long[] video_timer = new long[num_of_channel];

    /**
     * All three clients get the same address and credentials, but only the two stream clients
     * register this object as listener; the controller is used only through direct calls.
     */
    public DNR322L_Connector(String ip, int port, String user, String pass) {
       super(ip, port, user, pass);
        setChannelCount(num_of_channel);
        _liveClient = new Appro322L_LiveClient();
        _liveClient.setHostInfo(ip, port, user, pass);
        _liveClient.setListenr(this);

        _playbackClient = new Appro322L_PlaybackClient();
        _playbackClient.setHostInfo(ip, port, user, pass);
        _playbackClient.setListenr(this);

        _controlClient = new Appro322L_Controller();
        _controlClient.setHostInfo(ip, port, user, pass);
    }

    @Override
    public void setHostInfo(String ip, int port) {
        _liveClient.setHostInfo(ip, port);
        _playbackClient.setHostInfo(ip, port);
        _controlClient.setHostInfo(ip, port);
    }

    @Override
    public void setHostInfo(String ip, int port, String user, String pass) {
        _liveClient.setHostInfo(ip, port, user, pass);
        _playbackClient.setHostInfo(ip, port, user, pass);
        _controlClient.setHostInfo(ip, port, user, pass);
    }

    @Override
    public void onReceiveSegment(Bitmap frame) {
    }

    @Override
    public void onError() {
    }

    @Override
    public void onFinish() {

    }

    /**
     * Can be called repeatedly: each part is cancelled only if present and then cleared, so a
     * later start builds fresh objects.
     */
    private void stopCheckingTask() {
        if(_timer!=null){
            _timer.cancel();
            _timer = null;
        }
        if(_checkTask!=null){
            _checkTask.cancel();
            _checkTask = null;
        }
    }

    /**
     * Only creates the objects; the caller must schedule _checkTask on _timer itself.
     */
    private void startheckingTask() {
        if(_timer==null){
            _timer = new Timer();
        }
        if(_checkTask==null){
            _checkTask = new CheckRecordingModeTask();
        }
    }

    /**
     * Turns client status codes into listener callbacks; any status not tested here is ignored.
     */
    @Override
    public void mediaPlayRequestStatus(int channelNumber, String start, String end, ApproMediaPlayStatus errorCode) {
        if(errorCode==ApproMediaPlayStatus.Status_Live_Success_And_Start){
            // Cancelling first keeps a repeated live success from leaving an earlier timer running
            // beside the new one.
            stopCheckingTask();
            startheckingTask();
            // First poll after 100 ms, then every 5000 ms at fixed rate.
            _timer.scheduleAtFixedRate( _checkTask, 100, 5000 );
        }
        else if(errorCode==ApproMediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error){
            _listener.onLiveStartPlayFail( channelNumber, DeviceConnectorError.DeviceConnectorError_Connection_Error );
        }
        else if(errorCode==ApproMediaPlayStatus.Status_Live_Get_ID_Failed){
            _listener.onLiveStartPlayFail( channelNumber, DeviceConnectorError.DeviceConnectorError_Too_Many_Users );
        }
        else if(errorCode==ApproMediaPlayStatus.Status_Playback_Success_And_Start){
            // The origin is cleared again here: a late live frame may have taken it after play().
            _startPlaybackTime = _lastPlaybackTime = 0;
            _isPlaying = true;
            _listener.onPlaybackStartPlay( channelNumber,start,end );
        }
        else if(errorCode==ApproMediaPlayStatus.Status_Playback_Start_Failed_By_Connection_Error){
            // Every playback failure clears _isPlaying, so step, seek and pause requests are
            // ignored until a later start succeeds.
            _isPlaying = false;
            _listener.onPlaybackStartPlayFail( channelNumber, DeviceConnectorError.DeviceConnectorError_Connection_Error );
        }
        else if(errorCode==ApproMediaPlayStatus.Status_Playback_Get_ID_Failed){
            _isPlaying = false;
            _listener.onPlaybackStartPlayFail( channelNumber, DeviceConnectorError.DeviceConnectorError_Too_Many_Users );
        }
        else if(errorCode==ApproMediaPlayStatus.Status_Playback_No_Data){
            _isPlaying = false;
            _listener.onPlaybackStartPlayFail( channelNumber, DeviceConnectorError.DeviceConnectorError_No_Data );
        }
    }

    /**
     * Runs on the Timer thread, always queries channel 0 and calls the listener method that
     * matches the returned mode; any other mode produces no callback.
     */
    public class CheckRecordingModeTask extends TimerTask{
        @Override
        public void run() {
            if( _listener != null ){
                ApproDeviceRecordingMode recMode = _playbackClient.doCheckRecordingMode(0);
                if(recMode==ApproDeviceRecordingMode.RM_Off){
                    _listener.onRecordOff(0);
                }
                else if(recMode==ApproDeviceRecordingMode.RM_Always){
                    _listener.onRecAlways(0);
                }
                else if(recMode==ApproDeviceRecordingMode.RM_Schedule){
                    _listener.onRecSchedule(0);
                }
                else if(recMode==ApproDeviceRecordingMode.RM_Motion){
                    _listener.onRecMotion(0);
                }
            }
        }
    }

    @Override
    public void onReceiveData(byte[] data, byte[] header, boolean isAudio)
    {
        if(isAudio){
            AudioType audioType = AudioType.AudioTypeUnknown;

            // A new header object is built for every packet, so nothing from earlier packets
            // carries over.
            ApproStreamAudioHeader audioHeader = new ApproStreamAudioHeader();
            audioHeader.setHeader(header);

            switch ((int)audioHeader.lCodingType)
            {
                case ApproStreamAudioHeader._AUDIOFMT_G711u:
                    audioType = AudioType.AudioTypeG711u;
                    break;
                case ApproStreamAudioHeader._AUDIOFMT_G711a:
                    audioType = AudioType.AudioTypeG711a;
                    break;
                case ApproStreamAudioHeader._AUDIOFMT_G726:
                    audioType = AudioType.AudioTypeg726;
                    break;
                case ApproStreamAudioHeader._AUDIOFMT_AAC:
                    audioType = AudioType.AudioTypeAAC;
                    break;
                case ApproStreamAudioHeader._AUDIOFMT_AMR:
                    audioType = AudioType.AudioTypeAMR;
                    break;
                case ApproStreamAudioHeader._AUDIOFMT_PCM:
                    audioType = AudioType.AudioTypePCM;
                    break;
                default:
                    // Packets with an unrecognised codec are dropped before any channel lookup.
                    return;
            }
            int channelIdx = 0;
            // sDevID carries the channel as a single bit
            switch (audioHeader.sDevID)
            {
                case 0x01: channelIdx = 0; break;
                case 0x02: channelIdx = 1; break;
                case 0x04: channelIdx = 2; break;
                case 0x08: channelIdx = 3; break;
                case 0x10: channelIdx = 4; break;
                case 0x20: channelIdx = 5; break;
                case 0x40: channelIdx = 6; break;
                case 0x80: channelIdx = 7; break;
                case 0x100: channelIdx = 8; break;
                case 0x200: channelIdx = 9; break;
                case 0x400: channelIdx = 10; break;
                case 0x800: channelIdx = 11; break;
                case 0x1000: channelIdx = 12; break;
                case 0x2000: channelIdx = 13; break;
                case 0x4000: channelIdx = 14; break;
                case 0x8000: channelIdx = 15; break;
            }
            // With the performance flag set, the audio is not delivered at all; only the gap since
            // the previous packet on that channel is logged.
            if(SmartTool._bCheck312LPerformance) {
                //for testing
                if (audio_timer[channelIdx] != 0) {
                    long e_time = System.currentTimeMillis() - audio_timer[channelIdx];
                    Log.e("", String.format(Locale.US, "audio%d %d", channelIdx, e_time));
                }
                audio_timer[channelIdx] = System.currentTimeMillis();
            }else{
                // Rate and bit depth come from the header as longs and are narrowed to int for the
                // channel.
                getChannelAt(channelIdx).onReceiveAudioData(data, audioType, (int)audioHeader.lSampleRate, (int)audioHeader.lSampleBits, audioHeader.sChannel);

                LogEx.i("", String.format(Locale.US,"onReceiveAudioData( %s ) - audioType:%s, Rate:%d, Bits:%d, Channel:%d"
                        ,channelIdx, audioType.toString(), audioHeader.lSampleRate,audioHeader.lSampleBits,audioHeader.sChannel));
            }
        }
        else{
            VideoType videoType = VideoType.VideoTypeUnknown;

            ApproStreamVideoHeader videoHeader = new ApproStreamVideoHeader();
            videoHeader.setHeader(header);

            // The three MPEG-4 frame kinds fold into one decoder type, as do the two H.264 kinds.
            switch ((int)videoHeader.lCodingType)
            {
                case ApproStreamVideoHeader._VIDEOFMT_MPEG4I:
                case ApproStreamVideoHeader._VIDEOFMT_MPEG4P:
                case ApproStreamVideoHeader._VIDEOFMT_MPEG4B:
                    videoType = VideoType.VideoTypeMPEG4;
                    break;
                case ApproStreamVideoHeader._VIDEOFMT_H264I:
                case ApproStreamVideoHeader._VIDEOFMT_H264P:
                    videoType = VideoType.VideoTypeH264;
                    break;
                case ApproStreamVideoHeader._VIDEOFMT_JPEG:
                    videoType = VideoType.VideoTypeMJPEG;
                    break;
                default:
                    return;
            }
            int channelIdx = 0;
            // sDevID carries the channel as a single bit
            switch (videoHeader.sDevID)
            {
                case 0x01: channelIdx = 0; break;
                case 0x02: channelIdx = 1; break;
                case 0x04: channelIdx = 2; break;
                case 0x08: channelIdx = 3; break;
                case 0x10: channelIdx = 4; break;
                case 0x20: channelIdx = 5; break;
                case 0x40: channelIdx = 6; break;
                case 0x80: channelIdx = 7; break;
                case 0x100: channelIdx = 8; break;
                case 0x200: channelIdx = 9; break;
                case 0x400: channelIdx = 10; break;
                case 0x800: channelIdx = 11; break;
                case 0x1000: channelIdx = 12; break;
                case 0x2000: channelIdx = 13; break;
                case 0x4000: channelIdx = 14; break;
                case 0x8000: channelIdx = 15; break;
            }

            // A frame with zero play speed is never decoded; during playback it also stops the
            // playback client and reports onPlaybackStop for the frame's channel, and in other
            // modes it is simply dropped.
            if(videoHeader.lPlaySpeed==0){
                if(_lastPlayMode == PlayMode.Playback){
                    _playbackClient.stopStream();
                    if(_listener!=null){
                        _listener.onPlaybackStop(channelIdx);
                    }
                }
                return;
            }
            else if(videoHeader.sWidth==0 || videoHeader.sHeight==0) {
                return;
            }
            else if(videoHeader.lTimeSec!=0){
                // onTimeCode takes a 1-based ID, while channelIdx stays 0-based for getChannelAt;
                // the switch below recomputes the same index from sDevID.
                int channelID = channelIdx + 1;
                switch (videoHeader.sDevID)
                {
                    case 0x01: channelIdx = 0; break;
                    case 0x02: channelIdx = 1; break;
                    case 0x04: channelIdx = 2; break;
                    case 0x08: channelIdx = 3; break;
                    case 0x10: channelIdx = 4; break;
                    case 0x20: channelIdx = 5; break;
                    case 0x40: channelIdx = 6; break;
                    case 0x80: channelIdx = 7; break;
                    case 0x100: channelIdx = 8; break;
                    case 0x200: channelIdx = 9; break;
                    case 0x400: channelIdx = 10; break;
                    case 0x800: channelIdx = 11; break;
                    case 0x1000: channelIdx = 12; break;
                    case 0x2000: channelIdx = 13; break;
                    case 0x4000: channelIdx = 14; break;
                    case 0x8000: channelIdx = 15; break;
                }
                // The first timestamped frame becomes the origin; play and the playback success
                // status reset it to zero.
                if(_startPlaybackTime==0){
                    _startPlaybackTime = videoHeader.lTimeSec;
                }
                // Example: origin 1000 and frames at 1000, 1000, 1001 give onTimeCode(ch, 0) once,
                // then onTimeCode(ch, 1), leaving _currPlaybackTime at 1.
                if(_lastPlaybackTime!=videoHeader.lTimeSec) {
                    _lastPlaybackTime = videoHeader.lTimeSec;
                    if (_listener != null) {
                        _listener.onTimeCode(channelID, _lastPlaybackTime-_startPlaybackTime);
                    }
                    _currPlaybackTime = (int)(_lastPlaybackTime-_startPlaybackTime);
                }
            }
            // A channel not set up on this connector is skipped without error.
            if(getChannelAt(channelIdx)==null) {
                return;
            }

            // As with audio, the performance flag replaces delivery with a log of the gap between
            // video packets on the channel.
            if(SmartTool._bCheck312LPerformance) {
                //for testing
                if (video_timer[channelIdx] != 0) {
                    long e_time = System.currentTimeMillis() - video_timer[channelIdx];
                    Log.e("", String.format(Locale.US, "video%d %d", channelIdx, e_time));
                }
                video_timer[channelIdx] = System.currentTimeMillis();
            }else {
                getChannelAt(channelIdx).onReceiveVideoData(data, videoType);
            }
        }
    }

    @Override
    public boolean play(PlayMode mode, int chNumber, String start, String end) {
        boolean bRet = false;

        if(mode==PlayMode.Live){
            _playbackClient.stopStream();
            _liveClient.startStream();
            _lastPlayMode = mode;
            bRet = true;
        }else if(mode==PlayMode.Playback){

            _liveClient.stopStream();
            _startPlaybackTime=0;
            _lastPlaybackTime =0;
            _isPaused = false;
            _isPlaying = false;
            _playbackClient.startStream(chNumber, start, end);
            _lastPlayMode = mode;
            bRet = true;
        }
        return bRet;
    }

    /**
     * Work runs on a new thread, so the caller returns at once. Example: origin 1000, last frame
     * 1042, offset 42: it seeks to 43 and reports 1043. The listener is called whatever gotoTime
     * returns.
     */
    @Override public void stepNext(int chNumber) {
        if( _isPlaying ){
            final int ch = chNumber;
            new Thread( new Runnable() {
                @Override
                public void run() {
                    if(!_isPaused){
                        pause( true, ch );
                    }

                    long stepPlaybackTime = _lastPlaybackTime+1;
                    _playbackClient.gotoTime(_currPlaybackTime+1);

                    if(_listener!=null){
                        _listener.onPlaybackStepNext( ch, stepPlaybackTime);
                    }
                }

            } ).start();
        }
    }

    /**
     * Mirror of stepNext: with offset 42 and last frame 1042 it seeks to 41 and reports 1041.
     */
    @Override public void stepPrev(int chNumber) {
        if( _isPlaying ) {
            final int ch = chNumber;
            new Thread( new Runnable() {
                @Override
                public void run() {
                    if(!_isPaused){
                        pause( true, ch );
                    }
                    long stepPlaybackTime = _lastPlaybackTime-1;
                    _playbackClient.gotoTime(_currPlaybackTime-1);

                    if(_listener!=null){
                        _listener.onPlaybackStepPrev( ch, stepPlaybackTime);
                    }
                }

            } ).start();
        }
    }

    @Override
    public void gotoTime(final int chNumber, final int sec) {
        if(_isPlaying) {
            if(!_isPaused){
                pause( true, chNumber );
            }
            long gotoTime = _startPlaybackTime+sec;
            if( _playbackClient.gotoTime( sec )){
                if(_listener!=null){
                    _listener.onPlaybackGotoTime( chNumber, gotoTime);
                }
            }
        }
    }

    @Override
    public void pause(boolean pauseOrResume, int chNumber) {
        if(_isPlaying) {
            if(_lastPlayMode==PlayMode.Live) {
                return;
            }
            else if(pauseOrResume){
                _isPaused = true;
                _playbackClient.doPause();
                if(_listener!=null){
                    _listener.onPlaybackPause( chNumber );
                }
            }
            else{
                _isPaused = false;
                _playbackClient.doPlay();
                if(_listener!=null){
                    _listener.onPlaybackPlay( chNumber );
                }
            }
        }
    }

    /**
     * Returns the inherited _supportedSpeeds array as it is.
     */
    @Override
    public String[] getSupportedSpeeds(){
        return _supportedSpeeds;
    }

    @Override
    public synchronized void speed(final PlaySpeedRate lastRate, final int chNumber) {
        if(_lastPlayMode==PlayMode.Live) {
            return;
        }

        new Thread( new Runnable() {
            @Override
            public void run() {
                PlaySpeedRate newSpeed = PlaySpeedRate.UnknownSpeedRate;

                // only forward speeds from 1x upward are passed to the device
                switch( lastRate.getEventID() ){
                    case -32000:
                    case -16000:
                    case -8000:
                    case -4000:
                    case -2000:
                    case -1000:
                    case -500:
                    case -250:
                    case 250:
                    case 500:newSpeed = PlaySpeedRate.fromEventID(PlaySpeedRate.UnknownSpeedRate.ordinal());break;
                    case 1000:
                    case 2000:
                    case 4000:
                    case 8000:
                    case 16000:
                    case 32000:newSpeed = PlaySpeedRate.fromEventID(_playbackClient.playSpeed(lastRate.getEventID()));break;
                    default:newSpeed = PlaySpeedRate.fromEventID(PlaySpeedRate.UnknownSpeedRate.ordinal());break;
                }

                if(_listener!=null){
                    _listener.onPlaybackSpeed( chNumber, newSpeed);
                }
            }

        } ).start();
    }

    @Override
    public void stop(int chNumber) {
        if(_lastPlayMode==PlayMode.Live){
            _liveClient.stopStream();
        }
        else if(_lastPlayMode==PlayMode.Playback){
            _isPlaying = false;
            _playbackClient.stopStream();
            _lastPlaybackTime = 0;
            _startPlaybackTime = 0;
            if(_listener!=null){
                _listener.onPlaybackStop( chNumber );
            }
        }
        else{
            _isPlaying = false;
            _liveClient.stopStream();
            _playbackClient.stopStream();
            _lastPlaybackTime = 0;
        }
        _lastPlayMode = PlayMode.Unknown;
        stopCheckingTask();
    }

    @Override
    public BitArrayBufferEx getRecordedDays(int channelNo, int year, int month) {
        return _playbackClient==null ? null : _playbackClient.getRecordedDays(channelNo, year, month);
    }

    @Override
    public BitArrayBufferEx getRecordedMins(int channelNo, int year, int month, int day) {
        return _playbackClient==null ? null : _playbackClient.getRecordedMins(channelNo, year, month, day);
    }

    @Override
    public void activate() {
        if(!_isActivated) {
            _isActivated = true;
            play(PlayMode.Live, 0, null,null);
        }
    }
    
    @Override
    public void deactivate() {
        stopCheckingTask();
        _lastPlayMode = PlayMode.Unknown;
        _liveClient.stopStream();
        _playbackClient.stopStream();
        _isActivated = false;
    }

    /**
     * Drops the two stream clients; the controller is kept, and the recorded-day and minute
     * queries return null from then on.
     */
    public void destroy() {
        stopCheckingTask();
        if(_liveClient!=null){
            _liveClient.stopStream();
            _liveClient = null;
        }
        if(_playbackClient!=null){
            _playbackClient.stopStream();
            _playbackClient = null;
        }
        _isActivated = false;
        _lastPlayMode = PlayMode.Unknown;
    }

    @Override
    public int ptz_getMoveSpeed(int chNumber) {
        return _controlClient.ptz_getMoveSpeed(chNumber);
    }

    @Override
    public void ptz_Home(int speedIdx, int chNumber) { _controlClient.ptz_Home(speedIdx,chNumber); }

    @Override
    public boolean isSupportPT(int chNumber) {
        return _controlClient.isSupportPT(chNumber);
    }

    @Override
    public boolean isSupportZoom(int chNumber) {
        return _controlClient.isSupportZoom(chNumber);
    }

    @Override
    public boolean isSupportAudio(int chNumber) {
        return _controlClient.isSupportAudio(chNumber);
    }

    @Override
    public void ptz_Up(int speedIdx, int chNumber) {
        _controlClient.ptz_pan_zoom(speedIdx, chNumber, 1);
        _listener.onStopWaitingDlg();
    }

    @Override
    public void ptz_Down(int speedIdx, int chNumber) {
        _controlClient.ptz_pan_zoom(speedIdx, chNumber, 5);
        _listener.onStopWaitingDlg();
    }

    @Override
    public void ptz_Left(int speedIdx, int chNumber) {
        _controlClient.ptz_pan_zoom(speedIdx, chNumber, 7);
        _listener.onStopWaitingDlg();
    }

    @Override
    public void ptz_Right(int speedIdx, int chNumber) {
        _controlClient.ptz_pan_zoom(speedIdx, chNumber, 3);
        _listener.onStopWaitingDlg();
    }

    @Override
    public void ptz_UpLeft(int speedIdx, int chNumber) {
        _controlClient.ptz_pan_zoom(speedIdx, chNumber, 8);
        _listener.onStopWaitingDlg();
    }

    @Override
    public void ptz_UpRight(int speedIdx, int chNumber) {
        _controlClient.ptz_pan_zoom(speedIdx, chNumber, 2);
        _listener.onStopWaitingDlg();
    }

    @Override
    public void ptz_DownLeft(int speedIdx, int chNumber) {
        _controlClient.ptz_pan_zoom(speedIdx, chNumber, 6);
        _listener.onStopWaitingDlg();
    }

    @Override
    public void ptz_DownRight(int speedIdx, int chNumber) {
        _controlClient.ptz_pan_zoom(speedIdx, chNumber, 4);
        _listener.onStopWaitingDlg();
    }

    @Override
    public void ptz_ZoomIn(int speedIdx, int chNumber) {
        // Zoom uses the same controller call as panning, with its own code.
        _controlClient.ptz_pan_zoom(speedIdx, chNumber, 9);
        _listener.onStopWaitingDlg();
    }

    @Override
    public void ptz_ZoomOut(int speedIdx, int chNumber) {
        _controlClient.ptz_pan_zoom(speedIdx, chNumber, 10);
        _listener.onStopWaitingDlg();
    }

    @Override
    public void setRecordingAuto(int chNumber) {
        _playbackClient.doSetRecordingModeAuto();
    }
}
