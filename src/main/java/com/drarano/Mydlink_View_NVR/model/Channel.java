/*
 * Holds one video channel's latest picture and plays its audio. Incoming frames replace the
 * current frame and notify the one registered viewer, which reads the frame back through snapshot.
 * A frame arrives either as an already-decoded Bitmap or as encoded bytes passed through this
 * channel's VideoDecoder. Audio packets are decoded only while _playAudio is set. They are routed
 * by codec to AACDecoder, to G711Decoder or straight through as PCM, then written to an
 * AudioPlayer created on first use. destroy deactivates the channel, drops the viewer and frame,
 * and closes the decoder.
 */
package com.drarano.Mydlink_View_NVR.model;

import android.graphics.Bitmap;

import com.drarano.Mydlink_View_NVR.view.IChannelViewer;

import java.util.Arrays;

public class Channel {

    private static final String TAG = "Channel";

    private String _name = null;
    /**
     * Last frame delivered; snapshot hides it once the Bitmap has been recycled.
     */
    private Bitmap _currentFrame = null;
    private boolean _isActive = false;
    /**
     * Only one viewer at a time; addViewer replaces any earlier one.
     */
    private IChannelViewer _channelViewer = null;
    VideoDecoder _decoder = null; //decoder for video frames
    private AudioPlayer _audioPlayer = null;
    /**
     * These scratch buffers and the AAC packet-size table are allocated on the first audio packet
     * that arrives while _playAudio is on, and are reused afterwards.
     */
    private short[] _audioTempBuff = null;
    private byte[] _audioTempBuff2 = null;
    private short[] _audioSizeQueue = null;
    /**
     * Switch flipped by Device's sound setters; while it is false, audio packets are dropped
     * without allocating anything.
     */
    public boolean _playAudio = false;

    public Channel() {
        _decoder = new VideoDecoder();
    }
    public void setName(String name) {
        this._name = name;
    }

    /**
     * AACDecoder.init runs only on the inactive-to-active transition, so repeated calls neither
     * reinitialise the decoder nor fire onStatusChanged twice.
     */
    public void active() {
        if (!_isActive) {
            AACDecoder.init();
            _isActive = true;
            onStatusChanged();
        }
    }

    public void deactive() {
        if (_isActive) {
            _isActive = false;
            onStatusChanged();
        }
    }

    /**
     * Goes through deactive first, so the status change is handled before the viewer and frame are
     * cleared.
     */
    public void destroy() {
        deactive();
        _channelViewer = null;
        _currentFrame = null;
        _decoder.close();
    }

    public void addViewer(IChannelViewer viewer) {
        // Locks on this channel, but the receive methods read the field without the lock, copying
        // it into a local.
        synchronized (this) {
            _channelViewer = viewer;
        }
    }

    public void removeViewer() {
        synchronized (this) {
            _channelViewer = null;
        }
    }

    public void onReceiveFrame(final Bitmap frame) {
        _currentFrame = frame;

        // Copying the field once makes the null test and the call use the same reference, even if
        // removeViewer runs in between.
        IChannelViewer viewer = _channelViewer;
        if (viewer != null) {
            viewer.onFrameUpdate(this);
        }
    }

    public void onReceiveVideoData(byte[] frameData, VideoDecoder.VideoType videoType) {
        _currentFrame = _decoder.decodeVideo(frameData, videoType);

        IChannelViewer viewer = _channelViewer;
        if (viewer != null) {
            viewer.onFrameUpdate(this);
        }
    }

    public void onReceiveAudioData(byte[] frameData, VideoDecoder.AudioType audioType, int samplingRate, int samplingBits, int channels) {
        if (_playAudio == true) {
            // The short buffer holds at least 8192 samples and grows to the packet length when a
            // larger packet arrives. The byte buffer for G.711u output holds four bytes per input
            // byte, e.g. a 320-byte packet needs 1280.
            if (_audioTempBuff == null || _audioTempBuff.length < frameData.length) {
                _audioTempBuff = new short[Math.max(8192, frameData.length)];
            }
            if (_audioTempBuff2 == null || _audioTempBuff2.length < frameData.length * 4) {
                _audioTempBuff2 = new byte[frameData.length * 4];
            }
            if (_audioPlayer == null) {
                // The player is sized from the first packet seen (its length times four) and kept
                // for all later packets.
                _audioPlayer = new AudioPlayer(frameData.length * 4);
            }
            if (_audioSizeQueue == null) {
                _audioSizeQueue = new short[16];
            }

            switch (audioType.getType()) {
                case VideoDecoder._AudioTypePCM:
                    _audioPlayer.write(frameData, frameData.length, samplingRate, samplingBits, channels);
                    break;

                case VideoDecoder._AudioTypeAAC:

                    // peek reports how many AAC packets it found and puts their byte lengths in
                    // _audioSizeQueue, which the loop uses to slice frameData.
                    int nAudioPktCount = AACDecoder.peek(frameData, frameData.length, _audioSizeQueue);

                    int offset = 0;
                    // Stops at the reported count, at the 16-entry table size, or at the first
                    // non-positive length. Example: sizes 200, 180 and 190 give slices [0,200),
                    // [200,380) and [380,570).
                    for (int i = 0; i < nAudioPktCount && i < _audioSizeQueue.length && _audioSizeQueue[i] > 0; i++) {
                        int decodeResult = AACDecoder.decode(
                                Arrays.copyOfRange(
                                        frameData,
                                        offset,
                                        offset + _audioSizeQueue[i]),
                                _audioSizeQueue[i],
                                _audioTempBuff);

                        // Only a zero result is written out; on any other result that packet is
                        // skipped, but offset still advances past it.
                        if (decodeResult == 0) {
                            // write to audio output device
                            _audioPlayer.write(
                                    _audioTempBuff,
                                    AACDecoder.getDecodedSize(),
                                    AACDecoder.getSampleRate(),
                                    AACDecoder.getSamples(),
                                    AACDecoder.getChannels());
                        }

                        offset += _audioSizeQueue[i];
                    }

                    break;

                case VideoDecoder._AudioTypeG711a:
                    // The sample count passed on equals the input byte count, one 16-bit sample
                    // per G.711 byte, so 16 is passed in place of samplingBits.
                    G711Decoder.Decode711a(_audioTempBuff, frameData, frameData.length);

                    _audioPlayer.write(_audioTempBuff, frameData.length, samplingRate, 16, channels);

                    break;

                case VideoDecoder._AudioTypeG711u:
                    // This variant fills the byte buffer and returns the length it wrote, and that
                    // length is what the player receives.
                    int nG711uLen = G711Decoder.Decode711u2(_audioTempBuff2, frameData, frameData.length);

                    _audioPlayer.write(_audioTempBuff2, nG711uLen, samplingRate, 16, channels);

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns null when nothing has arrived yet or when the Bitmap has been recycled.
     */
    public Bitmap snapshot() {
        if (_currentFrame != null && !_currentFrame.isRecycled()) {
            return _currentFrame;
        } else {
            return null;
        }
    }

    private void onStatusChanged() {
    }
}
