/*
 * Callbacks for a DeviceConnector's listener: live start and failure, the result of each playback
 * control with its channel and time, recording-mode results, time codes, and requests to show or
 * hide a waiting dialog.
 */
package com.drarano.Mydlink_View_NVR.model;

public interface IPlaybackStatusListener {

    void onLiveStartPlay(int chNumber);
    void onLiveStartPlayFail(int chNumber, DeviceConnector.DeviceConnectorError deviceConnectorError);
    void onPlaybackStartPlay(int chNumber, String date, String time);
    void onPlaybackPlay(int chNumber);
    void onPlaybackStepNext(int chNumber, long time);
    void onPlaybackStepPrev(int chNumber, long time);
    void onPlaybackGotoTime(int chNumber, long time);
    void onPlaybackStartPlayFail(int chNumber, DeviceConnector.DeviceConnectorError reason);
    void onPlaybackSpeed(int chNumber, DeviceConnector.PlaySpeedRate rate);
    void onPlaybackPause(int chNumber);
    void onPlaybackStop(int chNumber);

    void onRecordOff(int chNumber);
    void onRecAlways(int chNumber);
    void onRecSchedule(int chNumber);
    void onRecMotion(int chNumber);
    void onTimeCode(int chNumber, long data);
    void onStartWaitingDlg();
    void onStopWaitingDlg();
}
