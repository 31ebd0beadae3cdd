/*
 * Base for model-specific NVR connectors. It stores the host, the credentials, the channel count,
 * the Channel list supplied by the owning Device and one status listener. Subclasses implement
 * activation, live and playback control, speed lists and recorded-time queries. Optional features
 * default to off: PT and zoom report unsupported, PTZ moves and recording-mode setters do nothing,
 * and move speed is 0, while audio reports supported. getChannelAt bounds lookups by the channel
 * count rather than by the list size.
 */
package com.drarano.Mydlink_View_NVR.model;

import com.drarano.Mydlink_View_NVR.BitArrayBufferEx;

import java.util.ArrayList;

public abstract class DeviceConnector {

    /* play mode */
    public enum PlayMode {
        Live,
        Playback,
        Unknown
    }

    /**
     * Each value is the playback rate times 1000, negative for backward play: F_1_4X is 250, B_2X
     * is -2000, and 0 marks an unknown rate.
     */
    public enum PlaySpeedRate {
        UnknownSpeedRate(0),
        F_1_4X(250),
        F_1_2X(500),
        F_1X(1000),
        F_2X(2000),
        F_4X(4000),
        F_8X(8000),
        F_16X(16000),
        F_32X(32000),
        B_1_4X(-250),
        B_1_2X(-500),
        B_1X(-1000),
        B_2X(-2000),
        B_4X(-4000),
        B_8X(-8000),
        B_16X(-16000),
        B_32X(-32000);

        private int eventID;
        PlaySpeedRate(int id) {
            this.eventID = id;
        }

        public int getEventID() {
            return eventID;
        }

        /**
         * Changes the value on the shared enum constant for the whole process, and fromEventID
         * then matches the new value.
         */
        public void setEventID(int id) {
            this.eventID = id;
        }

        /**
         * The constant whose event ID is id, or UnknownSpeedRate when none has it.
         */
        public static PlaySpeedRate fromEventID(int id) {
            // Linear scan in declaration order; e.g. 4000 returns F_4X, while 3000 matches no
            // constant and yields UnknownSpeedRate.
            for (PlaySpeedRate rate : values()) {
                if (rate.eventID == id) {
                    return rate;
                }
            }
            return UnknownSpeedRate;
        }
    }

    /**
     * Forward rates only, as display strings from 1X to 32X.
     */
    public static final String[] _supportedSpeeds = {"1X", "2X", "4X", "8X", "16X", "32X"};

    private String _strIPAddress;
    private int _nPort;
    private String _strUsername = "";
    private String _strPassword = "";
    /**
     * One channel until setChannelCount changes it; Device creates this many Channel objects.
     */
    private int _nChannel = 1;
    private ArrayList<Channel> _channels;

    /**
     * Single listener; setConnectorListener overwrites any earlier one.
     */
    public IPlaybackStatusListener _listener = null;


    public enum PlayerStatus {
        Player_Command_Accepted,
        Player_Command_Not_Supported,
        Player_Not_Activate,
        Player_Unknown_Status
    }

    public enum DeviceConnectorError {
        DeviceConnectorError_Too_Many_Users,
        DeviceConnectorError_No_Data,
        DeviceConnectorError_Connection_Error,
    }

    public DeviceConnector(String ipAddress, int port, String user, String pwd) {
        this._strIPAddress = ipAddress;
        this._nPort = port;
        this._strUsername = user;
        this._strPassword = pwd;

        // Empty until setChannelList replaces it, so on a fresh connector with count 1,
        // getChannelAt(0) throws IndexOutOfBoundsException.
        _channels = new ArrayList<>();
    }

    public abstract void activate();
    public abstract void deactivate();

    public abstract boolean play(PlayMode playMode, int chNumber, String start, String end);
    public abstract void stepNext(int chNumber);
    public abstract void stepPrev(int chNumber);
    public abstract void gotoTime(int chNumber, int sec);
    public abstract void pause(boolean pauseOrResume, int chNumber);
    public abstract String[] getSupportedSpeeds();
    public abstract void speed(PlaySpeedRate playSpeedRate, int chNumber);
    public abstract void stop(int chNumber);

    public abstract BitArrayBufferEx getRecordedDays(int channelNo, int year, int month);
    public abstract BitArrayBufferEx getRecordedMins(int channelNo, int year, int month, int date);

    public abstract void setHostInfo(String ipdress, int port);
    public abstract void setHostInfo(String ipAddress, int port, String user, String pwd);
    public void setConnectorListener(IPlaybackStatusListener listener) {
        _listener = listener;
    }

    public void setChannelCount(int nCount) {
        _nChannel = nCount;
    }

    public int getChannelCount() {
        return _nChannel;
    }

    /**
     * Stores the caller's list itself, so channels the owner adds or changes are visible here.
     */
    public void setChannelList(ArrayList<Channel> channels) {
        this._channels = channels;
    }

    /**
     * Indices at or above the channel count return null. A negative index, or one below the count
     * but past the end of the list, makes ArrayList.get throw. With count 4, index 4 gives null.
     */
    public Channel getChannelAt(int channelNumber) {
        return channelNumber >= _nChannel ? null : _channels.get(channelNumber);
    }

    /**
     * PT and zoom default to unsupported and audio to supported; subclasses may override these per
     * model.
     */
    public boolean isSupportPT(int chNumber) {
        return false; // default support function
    }

    public boolean isSupportZoom(int chNumber) {
        return false; // default support function
    }

    public boolean isSupportAudio(int chNumber){
        return true; // default support function
    }

    /**
     * PTZ and recording methods do nothing by default, so calls to a connector that doesn't
     * override them have no effect.
     */
    public int ptz_getMoveSpeed(int chNumber) {
        return 0;
    }

    public void ptz_Up(int speed, int chNumber) {
    }

    public void ptz_Down(int speed, int chNumber) {
    }

    public void ptz_Left(int speed, int chNumber) {
    }

    public void ptz_Right(int speed, int chNumber) {
    }

    public void ptz_UpLeft(int speed, int chNumber) {
    }

    public void ptz_UpRight(int speed, int chNumber) {
    }

    public void ptz_DownLeft(int speed, int chNumber) {
    }

    public void ptz_DownRight(int speed, int chNumber) {
    }

    public void ptz_Home(int speed, int chNumber) {
    }

    public void ptz_ZoomIn(int speed, int chNumber) {
    }

    public void ptz_ZoomOut(int speed, int chNumber) {
    }

    public void checkRecordingMode(int chNumber) {

    }

    public void setRecordingOff(int chNumber) {
    }

    public void setRecordingAlways(int chNumber) {
    }

    public void setRecordingSchedule(int chNumber) {
    }

    public void setRecordingMotion(int chNumber) {
    }

    public void setRecordingAuto(int chNumber) {
    }
}
