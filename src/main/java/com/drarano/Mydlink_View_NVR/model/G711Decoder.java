package com.drarano.Mydlink_View_NVR.model;

/**
 * JNI bindings. The native library loads when the class initializes; if it cannot be found,
 * UnsatisfiedLinkError is thrown.
 */
public class G711Decoder {

    static{
        System.loadLibrary ("G711Decoder");
    }
    /**
     * Decode G.711a.
     * @param pcmData[] The buffer in which put out the pcm data.
     * @param frameData[] The buffer in which put in the audio frame data.
     * @param dataSize The audio frame data size in input buffer.
     *
     */
    public static native short Decode711a (short pcmData[], byte frameData[], int dataSize);

    /**
     * Decode G.711u.
     * @param pcmData[] The buffer in which put out the pcm data.
     * @param frameData[] The buffer in which put in the audio frame data.
     * @param dataSize The audio frame data size in input buffer.
     *
     */
    public static native short Decode711u (short pcmData[], byte frameData[], int dataSize);

    /**
     * Writes PCM as bytes into pcmData. Channel plays exactly the returned length, which a short
     * limits to 32767.
     */
    public static native short Decode711u2 (byte pcmData[], byte frameData[], int dataSize);
}
