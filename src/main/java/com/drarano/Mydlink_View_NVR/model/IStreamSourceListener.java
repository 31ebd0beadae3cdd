/*
 * Receives a stream source's output: raw packets with their header and an audio flag, decoded
 * Bitmap segments, error and end signals, and per-channel playback request status.
 */
package com.drarano.Mydlink_View_NVR.model;

import android.graphics.Bitmap;

import com.drarano.Mydlink_View_NVR.sources.ApproClientDefines;

public interface IStreamSourceListener {
    void onReceiveData(byte[] data, byte[] header, boolean isAudio);
    void onReceiveSegment(final Bitmap segment);
    void onError();
    void onFinish();
    void mediaPlayRequestStatus(int channelNumber, String date, String time, ApproClientDefines.ApproMediaPlayStatus type);
}
