/*
 * Wraps an NVR entry with a model-specific DeviceConnector and the Channel objects that connector
 * feeds. createConnector picks the connector by model name, creates one Channel per connector
 * channel and shares that list with it. Activate then pushes this device's reachable address and
 * starts the connector. Playback commands pass through only while activated, while capability, PTZ
 * and recording calls go straight to the connector, so createConnector must run first. Sound flags
 * live on each Channel. The listener callbacks here are empty, so events are ignored until
 * setConnectorListener installs another listener.
 */
package com.drarano.Mydlink_View_NVR.model;

import com.drarano.Mydlink_View_NVR.BitArrayBufferEx;
import com.drarano.Mydlink_View_NVR.Profile;
import com.drarano.Mydlink_View_NVR.model.DNR202L.DNR202L_Connector;
import com.drarano.Mydlink_View_NVR.model.DNR312L.DNR312L_Connector;
import com.drarano.Mydlink_View_NVR.model.DNR322L.DNR322L_Connector;

import java.util.ArrayList;
import java.util.List;

public class Device extends com.drarano.mydlink.entity.Device implements IPlaybackStatusListener {

    private static final String TAG = "Device";

    /**
     * Set by Activate and cleared by Deactivate; play, step, goto, pause, speed and stop are
     * forwarded only while it is true.
     */
    private boolean _isActivated = false;
    private boolean _isLiveActived = false;
    private boolean _isPlaybackActived = false;

    /**
     * Address that Activate hands to the connector; createConnector instead reads these fields
     * from the profile's item.
     */
    public String _reachableIP = "";
    public int _reachablePort = 80;

    private DeviceConnector connector = null;

    /**
     * The same list object is handed to the connector through setChannelList, so sound flags set
     * here are seen by the channels it feeds.
     */
    private ArrayList<Channel> _channels;

    public Device() {
        connector = null;
        _channels = new ArrayList<>();
    }

    public List<Channel> getChannels() {
        return _channels;
    }


    /**
     * Destroys each channel but leaves the connector and the list itself in place.
     */
    public void destroy() {
        for (Channel ch : getChannels()) {
            ch.destroy();
        }
    }

    public DeviceConnector createConnector(Profile profile) {
        // Model, address and password come from the profile's item cast to Device, which need not
        // be this object; an item of another type throws ClassCastException.
        Device device = (Device) profile.getItem();

        // Matching is by substring, so any model string containing the name selects that
        // connector; all three branches log in as admin.
        if (device.getDeviceModel().contains("DNR-202L")) {
            connector = new DNR202L_Connector(
                    device._reachableIP,
                    device._reachablePort,
                    "admin",
                    device.getDevicePassword());

            // Creates one Channel per channel the new connector reports. Channels are appended, so
            // a second call adds another set behind the first.
            for (int i = 0; i < connector.getChannelCount(); i++) {
                Channel channel = new Channel();
                _channels.add(channel);
            }
        } else if (device.getDeviceModel().contains("DNR-312L")) {
            connector = new DNR312L_Connector(
                    device._reachableIP,
                    device._reachablePort,
                    "admin",
                    device.getDevicePassword());

            for (int i = 0; i < connector.getChannelCount(); i++) {
                Channel channel = new Channel();
                _channels.add(channel);
            }
        } else if (device.getDeviceModel().contains("DNR-322L")) {
            connector = new DNR322L_Connector(
                    device._reachableIP,
                    device._reachablePort,
                    "admin",
                    device.getDevicePassword());

            for (int i = 0; i < connector.getChannelCount(); i++) {
                Channel channel = new Channel();
                _channels.add(channel);
            }
        }

        // With an unrecognised model no connector is created here, and null is returned unless an
        // earlier call already left one.
        if (connector != null) {
            connector.setConnectorListener(this);
        }

        // The connector keeps this list reference rather than building its own.
        if (_channels.size() > 0) {
            connector.setChannelList(_channels);
        }
        return connector;
    }

    /**
     * Replaces this Device as the connector's single listener, so the empty callbacks below stop
     * receiving events; this needs a connector to exist.
     */
    public void setConnectorListener(IPlaybackStatusListener listener) {
        connector.setConnectorListener(listener);
    }

    /**
     * Runs only on the first call after construction or after Deactivate. The host info is set
     * before activate, so the connector starts with the current address.
     */
    public void Activate() {
        if (_isActivated == false) {
            _isActivated = true;
            if (connector != null) {
                connector.setHostInfo(_reachableIP, _reachablePort);
                connector.activate();
            }
        }
    }

    /**
     * Deactivates the connector unconditionally and clears the flag, so Activate takes effect
     * again afterwards.
     */
    public void Deactivate() {
        if (connector != null) {
            connector.deactivate();
        }

        _isActivated = false;
    }

    /**
     * Returns false without contacting the connector when the device is not activated.
     */
    public boolean play(DeviceConnector.PlayMode playMode, int chNumber, String start, String end) {
        if (_isActivated == true) {
            return connector.play(playMode, chNumber, start, end);
        }
        return false;
    }

    public void stepNext(int chNumber) {
        if (_isActivated == true) {
            connector.stepNext(chNumber);
        }
    }

    public void stepPrev(int chNumber) {
        if (_isActivated == true) {
            connector.stepPrev(chNumber);
        }
    }

    public void gotoTime(int chNumber, int sec) {
        if (_isActivated == true) {
            connector.gotoTime(chNumber, sec);
        }
    }

    public void pause(boolean pauseOrResume, int chNumber) {
        if (_isActivated == true) {
            connector.pause(pauseOrResume, chNumber);
        }
    }

    /**
     * Unlike the playback commands, these queries do not require activation, and they return null
     * when there is no connector.
     */
    public String[] getSupportedSpeeds() {
        return connector == null ? null : connector.getSupportedSpeeds();
    }

    public void speed(DeviceConnector.PlaySpeedRate playSpeedRate, int chNumber) {
        if (_isActivated == true) {
            connector.speed(playSpeedRate, chNumber);
        }
    }

    public void stop(int chNumber) {
        if (_isActivated == true) {
            connector.stop(chNumber);
        }
    }

    public BitArrayBufferEx getRecordedDays(int channelNo, int year, int month) {
        return connector == null ? null : connector.getRecordedDays(channelNo, year, month);
    }

    public BitArrayBufferEx getRecordedMins(int channelNo, int year, int month, int date) {
        return connector == null ? null : connector.getRecordedMins(channelNo, year, month, date);
    }

    /**
     * Capability, PTZ and recording calls ignore the activation flag and dereference the connector
     * directly, so createConnector must have produced one.
     */
    public boolean isSupportPT(int chNumber) {
        return connector.isSupportPT(chNumber);
    }

    public boolean isSupportZoom(int chNumber) {
        return connector.isSupportZoom(chNumber);
    }

    public boolean isSupportAudio(int chNumber) {
        return connector.isSupportAudio(chNumber);
    }


    public int ptz_getMoveSpeed(int chNumber) {
        return connector.ptz_getMoveSpeed(chNumber);
    }


    public void ptz_Up(int speed, int chNumber) {
        connector.ptz_Up(speed, chNumber);
    }

    public void ptz_Down(int speed, int chNumber) {
        connector.ptz_Down(speed, chNumber);
    }

    public void ptz_Left(int speed, int chNumber) {
        connector.ptz_Left(speed, chNumber);
    }

    public void ptz_Right(int speed, int chNumber) {
        connector.ptz_Right(speed, chNumber);
    }

    public void ptz_UpLeft(int speed, int chNumber) {
        connector.ptz_UpLeft(speed, chNumber);
    }

    public void ptz_UpRight(int speed, int chNumber) {
        connector.ptz_UpRight(speed, chNumber);
    }

    public void ptz_DownLeft(int speed, int chNumber) {
        connector.ptz_DownLeft(speed, chNumber);
    }

    public void ptz_DownRight(int speed, int chNumber) {
        connector.ptz_DownRight(speed, chNumber);
    }

    public void ptz_Home(int speed, int chNumber) {
        connector.ptz_Home(speed, chNumber);
    }

    public void ptz_ZoomIn(int speed, int chNumber) {
        connector.ptz_ZoomIn(speed, chNumber);
    }

    public void ptz_ZoomOut(int speed, int chNumber) {
        connector.ptz_ZoomOut(speed, chNumber);
    }

    public void checkRecordingMode(int chNumber) {
        connector.checkRecordingMode(chNumber);
    }

    public void setRecordingOff(int chNumber) {
        connector.setRecordingOff(chNumber);
    }

    public void setRecordingAlways(int chNumber) {
        connector.setRecordingAlways(chNumber);
    }

    public void setRecordingSchedule(int chNumber) {
        connector.setRecordingSchedule(chNumber);
    }

    public void setRecordingMotion(int chNumber) {
        connector.setRecordingMotion(chNumber);
    }

    public void setRecordingAuto(int chNumber) {
        connector.setRecordingAuto(chNumber);
    }

    /**
     * Reads the flag that Channel.onReceiveAudioData checks. chNumber is a zero-based index into
     * the channel list, and an index past its end throws IndexOutOfBoundsException.
     */
    public boolean isSoundOn(int chNumber) {
        return _channels.get(chNumber)._playAudio;
    }

    public void setSoundOn(int chNumber, boolean isOn) {
        _channels.get(chNumber)._playAudio = isOn;
    }

    /**
     * Applies to every channel created so far.
     */
    public void setAllSoundOn(boolean isOn) {
        for(int i = 0; i < _channels.size(); i++){
            _channels.get(i)._playAudio = isOn;
        }
    }


    /**
     * Every listener callback here does nothing; events reach only whatever listener
     * setConnectorListener installs.
     */
    @Override
    public void onLiveStartPlay(int channelNumber) {

    }

    @Override
    public void onLiveStartPlayFail(int channelNumber, DeviceConnector.DeviceConnectorError reason) {

    }

    @Override
    public void onPlaybackStartPlay(int channelNumber, String start, String end) {

    }

    @Override
    public void onPlaybackPlay(int channelNumber) {

    }

    @Override
    public void onPlaybackStepNext(int chNumber, long time) {

    }

    @Override
    public void onPlaybackStepPrev(int chNumber, long time) {

    }

    @Override
    public void onPlaybackGotoTime(int chNumber, long time) {

    }

    @Override
    public void onPlaybackStartPlayFail(int channelNumber, DeviceConnector.DeviceConnectorError reason) {

    }

    @Override
    public void onPlaybackSpeed(int chNumber, DeviceConnector.PlaySpeedRate playSpeedRate) {

    }

    @Override
    public void onPlaybackPause(int channelNumber) {

    }

    @Override
    public void onPlaybackStop(int channelNumber) {

    }

    @Override
    public void onRecordOff(int chNumber) {

    }

    @Override
    public void onRecAlways(int chNumber) {

    }

    @Override
    public void onRecSchedule(int chNumber) {

    }

    @Override
    public void onRecMotion(int chNumber) {

    }

    @Override
    public void onTimeCode(int chNumber, long time)
    {

    }
    /** Dialog */
    @Override
    public void onStartWaitingDlg() {

    }

    @Override
    public void onStopWaitingDlg() {

    }
}
