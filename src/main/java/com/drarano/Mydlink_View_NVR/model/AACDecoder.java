/*
 * Declares the native entry points of the AAC decoder in DecoderInterface. A caller runs init,
 * uses peek to split a frame into ADTS packet sizes, decodes each packet into a PCM buffer, and
 * then reads the sample count and format from the getters.
 */
package com.drarano.Mydlink_View_NVR.model;

/**
 * JNI bindings for the AAC decoder in the native library DecoderInterface. One shared decoder: the
 * getters describe the last decode.
 */
public class AACDecoder {

	static {
		// Runs when the class is first used; a missing library throws UnsatisfiedLinkError at that
		// point.
		System.loadLibrary("DecoderInterface");
	}

	public static native void init();

	/** Fills pktSizes with the sizes of the ADTS packets in frame, in order; returns their count. */
	public static native int peek(byte[] frame, int len, short[] pktSizes);

	/** Decodes one ADTS packet into pcm (16-bit, interleaved); returns 0 on success. */
	public static native int decode(byte[] packet, int len, short[] pcm);

	/** Number of shorts the last decode wrote. */
	public static native int getDecodedSize();

	public static native int getSampleRate();

	/** Bits per sample (16). */
	public static native int getSamples();

	public static native int getChannels();
}
